/*
 * Parses the text form of an invoke instruction into package, full class, method name and argument
 * list, keeping the raw opcode as the invocation type. The regex must match from the start of the
 * text; otherwise construction fails with BytecodeSurpriseException naming the method's location.
 * For example "invokevirtual void java.lang.Object.wait()" gives package "java.lang.", class
 * "Object", method "wait" and empty arguments.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.contest.instrumentation.BytecodeSurpriseException;
import com.ibm.toad.cfparse.instruction.BaseInstruction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InvokedMethod {
  public final String packageName, fullClass, methodName, arguments;
  public final int invocationType;
  public final UniqueMethodNamePerClass uniqueName;
  
  /**
   * Group 1 is the dotted package with its trailing dot, group 2 the class, group 3 the method and
   * group 4 the raw argument text; the return type is skipped.
   */
  private final static Pattern INVOKE_METHOD_PATTERN = 
          Pattern.compile("invoke(?:[a-z]{6,9}+) (?:\\S++) ((?:\\w++\\.)*)"
                  + "([^ .]++)\\.([^ .(]++)\\(([^)]*)\\)");
                  // (?:\w++\.)* is package path; ([^ .]++) is class name

  InvokedMethod(BaseInstruction instruction, String methodLocation) throws BytecodeSurpriseException {
    // allowed invoke commands
    String invokeInstruction = instruction.toString();
    Matcher matcher = INVOKE_METHOD_PATTERN.matcher(invokeInstruction);
    if (matcher.lookingAt()) {
      invocationType = instruction.getOpCode();
      String className = matcher.group(2);
      // Array receivers like "java.lang.String[]" get an empty package while fullClass keeps the
      // path, giving "java.lang.String[]".
      if (className.endsWith("[]")) {
        packageName = "";
        fullClass = matcher.group(1) + className;
      }
      else {
        this.packageName = matcher.group(1);
        fullClass = packageName + className; 
      }
      methodName = matcher.group(3);
      arguments = matcher.group(4);
      // Built from the bare class name without package.
      uniqueName = new UniqueMethodNamePerClass(methodName, arguments, className); 
    }
    else throw new BytecodeSurpriseException(
          "Surprising instruction: "+invokeInstruction, methodLocation);
  }

}

/*
 * Decides which variables, keyed as a class name plus a field name, are targeted. If an
 * onlyVariablesIn file is given, exactly the keys listed in it are targeted, after each line is
 * checked against VAR_FORMAT. Otherwise every variable is targeted except final fields of classes
 * in Java core packages, which are found by reflection and cached per key.
 */
package com.ibm.contest.instrumentation.targeting;

import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class TargetVars {

  /**
   * Variables to be targeted, or null if all variables are targeted.
   */
  private final Set<String> externallyGiven;
  
  /**
   * A cache of variables according to whether or not they are final. Needed only when the
   * policy is to target all variables except for final ones in Java core classes.
   */
  private final Map<String, Boolean> encountered;

  public static TargetVars createFromProps(ContestPropertiesHolder props, File baseForFileName) throws IOException {
    // A missing or empty property means no file; a given path is resolved against baseForFileName.
    File varFile = getFileFromPref(props.getStringProperty("onlyVariablesIn", null), baseForFileName); // may be null
    return new TargetVars(varFile);
  }

  private static File getFileFromPref(String pathName, File fileBase) {
    if (pathName == null) return null;
    if (pathName.length() == 0) return null;
    return new File(fileBase, pathName);
  }
  
  private TargetVars(File varFile) throws IOException {
    if (varFile == null) {
      externallyGiven = null;
      encountered = new HashMap<String, Boolean>(128);
      VerbosePrinter.verbosePrint("Targeting all variables, except for final ones in java core classes",
          VerbosePrinter.INFORMATORY);
    } else {
      externallyGiven = new HashSet<String>(128);
      FileUtilities.readFile(varFile, externallyGiven);
      // A malformed line aborts construction with IllegalArgumentException rather than
      // IOException.
      validateFormatOfGiven();
      encountered = null;
      VerbosePrinter.verbosePrint("Targeting " + externallyGiven.size() + " variables given in file",
          VerbosePrinter.INFORMATORY);
    }
  }

  private void validateFormatOfGiven() {
    for (String s : externallyGiven) {
      validateFormatOfGiven(s);
    }
  }

  private static void validateFormatOfGiven(String s) {
    if (!VAR_FORMAT.matcher(s).matches()) {
      throw new IllegalArgumentException("\"" + s + "\" appearing in target variables file is invalid format");
    }
  }
  
  private static final String IDENTIFIER_REGEX_PART = "[A-Za-z_]\\w*";
  private static final String PACKAGE_REGEX_PART = "([A-Za-z_]\\w*\\.)*"; // java package names - almost like identifier; normal to have capitalized package name parts
  private static final String CLASS_NAME_REGEX_PART = "[A-Za-z_](?:[A-Za-z_0-9$]*\\w)?";
 
  /**
   * Matches "java.lang.System.out" or "com.foo.Outer$Inner.count"; a class name may contain '$'
   * but not end with it, and the last dotted part is the field.
   */
  private static final Pattern VAR_FORMAT = Pattern.compile(PACKAGE_REGEX_PART + CLASS_NAME_REGEX_PART + "\\." + IDENTIFIER_REGEX_PART);


  public boolean isTargeted(String key) {
    if (externallyGiven != null) return externallyGiven.contains(key);
    return isTargetdByFinality(key);
  }

  /**
   * Both true and false results are cached, so each key is looked up by reflection at most once.
   */
  private boolean isTargetdByFinality(String key) {
    Boolean isFinal = encountered.get(key);
    if (isFinal == null) {
      isFinal = computeFinality(key);
      encountered.put(key, isFinal);
    }
    return !isFinal;
  }

  private Boolean computeFinality(String key) {
    // Classes outside core packages count as not final without being loaded, so their variables
    // are targeted.
    if (isClassJavaCore(key)) {
      return isFinal(key);
    }
    return Boolean.FALSE;
  }

  /**
   * Checks the package root: java or javax, or org followed by ietf, omg, w3c or xml. So
   * "org.w3c.dom.Node.x" is core, while "org.example.X.y" and a key with no dot are not.
   */
  private boolean isClassJavaCore(String key) {
    int periodIndex = key.indexOf('.');
    if (periodIndex == -1) return false;
    String packageRoot = key.substring(0, periodIndex);
    if (packageRoot.equals("java")) return true;
    if (packageRoot.equals("javax")) return true;
    if (!packageRoot.equals("org")) return false;
    int secondPeriodIndex = key.indexOf('.', periodIndex + 1);
    if (secondPeriodIndex == -1) return false;
    String org2 = key.substring(periodIndex + 1, secondPeriodIndex);
    return org2.equals("ietf") || org2.equals("omg") || org2.equals("w3c") || org2.equals("xml");
  }



  /**
   * Splits at the last dot, so nested names stay in className. Class.forName loads and initializes
   * the class. getDeclaredField sees only fields declared in that class, so an inherited field
   * counts as not final.
   */
  private Boolean isFinal(String key) {
    int fieldDelimiter = key.lastIndexOf('.');
    // A key that passed isClassJavaCore has its last dot at index 4 or later, as in "java.f".
    assert fieldDelimiter >= 4;
    final String className = key.substring(0, fieldDelimiter);
    final String fieldName = key.substring(fieldDelimiter + 1);    
    try {
      final Class<?> clazz = Class.forName(className);
      final Field field = clazz.getDeclaredField(fieldName);
      final int modifiers = field.getModifiers();
      return Modifier.isFinal(modifiers);
    } catch (ClassNotFoundException ignored) {
    } catch (NoSuchFieldException ignored) {
      // a class or field that cannot be found is treated as not final
    }       
    return Boolean.FALSE;
   }

}

/*
 * Keys a method inside its class by a normalized name plus its argument types, and keeps a
 * readable short signature that can be made longer when two methods clash. Equality and the hash
 * use the name and the full components of every argument type, so lengthening short names never
 * changes how instances compare. The short signature is cached lazily and cleared whenever
 * lengthenShortNamesToResolveConflict rewrites the ArgType short names, so getShortName called
 * after a resolution shows the longer names. Lengthening changes the ArgType objects in place and
 * is never undone.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.toad.cfparse.MethodInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/*
 * Identifies a method within a class by its name and argument types.
 * Constructors are named after the last component of the class name and
 * the static initializer is named 'static-init'.
 *
 * A short name of the form 'methodName(<ShortArgType>[,<ShortArgType>...])'
 * is maintained. Each argument type starts with the last component of its
 * fully qualified name (e.g. "List"); when two methods conflict, the short
 * names of the first differing argument types are lengthened by preceding
 * components until they differ (e.g. "util.List" and "awt.List").
 */
public  class UniqueMethodNamePerClass {

  public static class ResolutionException extends Exception {
    public ResolutionException(String s) {
      super(s);
    }
  }

  /**
   * Null until getShortName first runs, and reset to null by flushShortName.
   */
  private String curShortName = null;
  private final String nameWithoutArgs;
  private final List<ArgType> argTypes;


  /**
   * The parameters as an invoke instruction prints them, e.g. "long, int"; an empty string gives
   * NO_ARG_PARAM.
   */
  UniqueMethodNamePerClass(String name, String paramListDelimited, String cName)  {
    // The empty check is needed because splitting "" gives one empty element, which would count as
    // one argument; "long, int" splits to "long" and "int".
    this(name, paramListDelimited.isEmpty() ? NO_ARG_PARAM : Arrays.asList(paramListDelimited.split("\\s*,\\s*")), cName);
  }


  public UniqueMethodNamePerClass(String methodName, List<String> paramTypes, String cName)  {

    nameWithoutArgs = fixNameForCtrAndInitializer(methodName, cName);

    argTypes = getArgTypesList(paramTypes);

    // Precomputed once because the name and argument list are final.
    hashcode =  computeHashcode(nameWithoutArgs, argTypes);
  }
  public static final List<String> NO_ARG_PARAM = Collections.<String>emptyList();


  private static final String STATIC_INIT = "static-init";

  /**
   * For a class "a.b.Outer$Inner", "<init>" becomes "Inner", since both '.' and '$' separate
   * components.
   */
  private static String fixNameForCtrAndInitializer(String methodName, String cName)  {
    return  methodName.equals("<clinit>") ? STATIC_INIT :
      methodName.equals("<init>") ? getLastNameComponent(cName) :
      methodName;
  }
  private static String getLastNameComponent(String cName)  {
    String[] nameComponents = NAME_COMPONENTS_DELIMITERS.split(cName);
    return nameComponents[nameComponents.length - 1];
  }

  private static List<ArgType> getArgTypesList(List<String> argTypes)  {
    // Order matters because List.equals and List.hashCode compare element by element.
    List<ArgType> retVal = new LinkedList<ArgType>(); // maintains order

    for (Iterator<String> it = argTypes.iterator(); it.hasNext(); )  {
      String curName = it.next();
      retVal.add( new ArgType(curName) );
    }
    return retVal;
  }

  private final int hashcode;

  private static int computeHashcode(String nameWithoutArgs, List<ArgType> argTypes)  {
    // Combines the same two fields that equals compares, so equal objects always hash equally.
    return  37 *(37 * 17 + nameWithoutArgs.hashCode()) + argTypes.hashCode() ;
  }

  public UniqueMethodNamePerClass(MethodInfo c, String cName)  {
    this(c.getName(), Arrays.asList(c.getParams()), cName);
  }

  public boolean equals(Object o)  {
    if (o == this)  return true;
    if (o == null || !(o instanceof UniqueMethodNamePerClass))
      return false;
    UniqueMethodNamePerClass that = (UniqueMethodNamePerClass)o;

    return nameWithoutArgs.equals(that.nameWithoutArgs) && argTypes.equals(that.argTypes);
  }

  public int hashCode()  {
    return hashcode;
  }


  private static final Pattern NAME_COMPONENTS_DELIMITERS = Pattern.compile("[.$]");

  private static class ArgType  {
    final String[] nameComponents;

    /**
     * Always the dot-joined components from startIndexOfCurShortName to the end; it takes no part
     * in equals or hashCode.
     */
    String curShortName; // normally one component, e.g. "List"

    int startIndexOfCurShortName;
    final int hashcode;

    ArgType(String typeName)  {
      nameComponents = getNameComponentsFrom(typeName);

      startIndexOfCurShortName = nameComponents.length - 1;

      // Built from the components, matching the Arrays.equals test in equals.
      hashcode = Arrays.asList(nameComponents).hashCode();

      curShortName = nameComponents[startIndexOfCurShortName];
    }

    private static String[] getNameComponentsFrom(String typeName)  {
      // Type parameters in angle brackets are disregarded

      String[] components = NAME_COMPONENTS_DELIMITERS.split(typeName);

      for (int i = 0, curNum = components.length; i < curNum; i++) 
        components[i] = eraseTypeParam(components[i]);

      return components;
    }

    /**
     * Drops everything from the first '<', so "List<String>" becomes "List".
     */
    private static String eraseTypeParam(String s)  {
      int leftAngPos = s.indexOf('<');
      if (leftAngPos == -1)  return s;

      assert  s.charAt(s.length() - 1) == '>';
      return s.substring(0, leftAngPos);
    }



    public boolean equals(Object o)  {
      if (o == this)  return true;
      if (!(o instanceof ArgType))  return false;

      ArgType that = (ArgType)o;

      return Arrays.equals(this.nameComponents, that.nameComponents);
    }

    public int hashCode()  {
      return hashcode;
    }

    /**
     * Moves the start back one component and prepends it, so for components java, util and List
     * the name "List" becomes "util.List"; moving past the first component throws
     * ResolutionException.
     */
    void lengthenShortName() throws ResolutionException {
      startIndexOfCurShortName--;
      if (startIndexOfCurShortName < 0)
        throw new ResolutionException("Unresolvable argument type: " + Arrays.asList(nameComponents).toString());
      String prevComponent = nameComponents[startIndexOfCurShortName];
      curShortName = new StringBuilder(prevComponent).append('.').append(curShortName).toString();
    }
    
    // The full dotted name of this argument type
    public String toString()  {
      int itemsCount = nameComponents.length;
      if (itemsCount == 0)
        return "";

      StringBuilder strbuf = new StringBuilder();

      for (int i = 0; ; ) {
        strbuf.append(nameComponents[i]);
        if (i == itemsCount - 1)  break;
        strbuf.append('.');
        i++;
      }

      return strbuf.toString();
    }
  }


  public String getShortName()  {
    if (curShortName == null)
      curShortName = computeShortName();

    return curShortName;
  }

  private String computeShortName()  {
    // For static initializers the name field holds the STATIC_INIT constant itself, and the result
    // then has no parentheses; otherwise a method foo with arguments int and java.util.List gives
    // "foo(int,List)".
    if (nameWithoutArgs == STATIC_INIT) {
      return STATIC_INIT;
    }

    StringBuilder shortSig = new StringBuilder()
      .append(nameWithoutArgs).append('(');
    appendShortArgTypesTo(shortSig);
    shortSig.append(')');

    return shortSig.toString();
  }
  
  /**
   * Writes nothing for no arguments, otherwise each current short name with commas between them.
   */
  private void appendShortArgTypesTo(StringBuilder strbuf) {
    if (argTypes.isEmpty())  return;
    for (Iterator<ArgType> it = argTypes.iterator();;) {
      String curShortName = it.next().curShortName;
      strbuf.append(curShortName);
      if (!it.hasNext()) break;
      strbuf.append(',');
    }
  }


 /*
  * Lengthens the short names of the first differing argument types of the two
  * methods until they differ; throws if the argument types are all equal.
  */
  public static void lengthenShortNamesToResolveConflict(UniqueMethodNamePerClass mName1,
                                                         UniqueMethodNamePerClass mName2) throws ResolutionException {

    // Walks both argument lists in step and acts only on the first pair of unequal types, then
    // clears both cached names.
    for (Iterator<ArgType> args1 = mName1.argTypes.iterator(), args2 = mName2.argTypes.iterator(); args1.hasNext(); )  {
      assert args2.hasNext();
      ArgType curArgType1 = args1.next();
      ArgType curArgType2 = args2.next();

      if (!curArgType1.equals(curArgType2))  {
        lengthenShortArgNamesToResolveConflict(curArgType1, curArgType2);
        mName1.flushShortName();
        mName2.flushShortName();
        return;
      }

    }
    // Reached only when every argument pair compared equal, so lengthening could never tell the
    // two methods apart.
    throw new ResolutionException(mName1.curShortName);
  }

  private void flushShortName() {
    curShortName = null;
  }

  private static void lengthenShortArgNamesToResolveConflict(ArgType argType1,
							     ArgType argType2) throws ResolutionException {
    // Both names grow together until they differ: "List" against "List" becomes "util.List"
    // against "awt.List" for java.util.List and java.awt.List; if either runs out of components
    // first, ResolutionException ends the loop.
    while (argType1.curShortName.equals(argType2.curShortName))  {
      argType1.lengthenShortName();
      argType2.lengthenShortName();
    }
  }

  /**
   * Uses each argument's full dotted name, not its current short name.
   */
  public String toString()  {
    StringBuilder strbuf = new StringBuilder( nameWithoutArgs )
    .append('(');

    for (Iterator<?> it = argTypes.iterator(); it.hasNext();) {
      strbuf.append(it.next());
      if (! it.hasNext())  break;
      strbuf.append(',');
    }

    strbuf.append(')');

    return strbuf.toString();
  }

}

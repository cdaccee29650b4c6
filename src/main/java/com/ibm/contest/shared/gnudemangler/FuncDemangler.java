package com.ibm.contest.shared.gnudemangler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Demangler for GNU (Itanium C++ ABI) mangled function and variable names.
 * 
 * The main function is {@link #demangle()} that returns a {@link DemangledFunc} holding
 * the demangled signature and {@link DemangledFunc#ctrDtrType} (which indicates whether the
 * function is a constructor or destructor, and of which kind, and {@code null} otherwise).
 * A name that is not mangled is returned unchanged as the signature.
 * 
 * Functions and variables are mangled in the same way, so both are handled
 * by {@code demangleFuncOrVar}.
 */
public class FuncDemangler {

  private final String mangled;

  public FuncDemangler(String mangled) {
    this.mangled = mangled;
  }

  /**
   * Demangle the mangled name that was passed to the constructor.
   * If that string is not a mangled name, returns the string as the signature, whereas
   * for a virtual thunk both the signature and the ctrDtrType are {@code null}.
   * 
   * @return see {@link DemangledFunc} documentation.
   * @throws FormatException if the mangled name isn't valid Itanium C++ ABI.
   */
  public DemangledFunc demangle() throws FormatException {
    // A string without the "_Z" or global-initializer prefix is not treated as an error; it is
    // returned unchanged with no ctor/dtor kind.
    ManglingIdentifierByPrefix mangledIdentifier = new ManglingIdentifierByPrefix(mangled);
    if (!mangledIdentifier.isProbablyMangled) {
      return new DemangledFunc(mangled, null);
    }
    Context context = new Context(mangled, mangledIdentifier);
    // A 'T' right after the prefix marks a virtual thunk. Only the thunk kind letter is consumed
    // and the rest is not parsed, so both result fields are null.
    if (isVirtualThunk(context)) {
      return new DemangledFunc(null, null);
    }
    
    // Reaching the end of the string right after the name, with no argument list, is accepted only
    // for global-initializer names.
    DemangledFunc funcOrVar = 
        demangleFuncOrVar(context, false, mangledIdentifier.isGlobal);
    if (mangledIdentifier.isGlobal) {
      return new DemangledFunc(funcOrVar);
    } // else:
    return funcOrVar;
  }

  @SuppressWarnings("null")
  private static DemangledFunc demangleFuncOrVar(
      Context context, boolean isLocalScope, boolean endAllowed) throws FormatException {
    // This method works both for functions and variables, since the
    // mangled name starts the same way for both.
    if (isLocalName(context)) {
      // The enclosing function is parsed with isLocalScope set, so its argument list must end with
      // 'E' before the local entity's name begins.
      DemangledFunc localSigNullable = demangleFuncOrVar(context, true, false);
      if (localSigNullable.inSrc) {
        DemangledFunc memberSigNullable = demangleFuncOrVar(context, false, false);
        // The entity inside a local scope may not be a thunk; that is a format error.
        if (memberSigNullable.isVirtualThunk) {
          throw context.generateFormatException();
        }
        assert localSigNullable.basicSignature != null;
        assert memberSigNullable.basicSignature != null;
        // This gives "outer(args)::inner(args)". The ctor/dtor kind comes from the inner entity,
        // not the enclosing one.
        return new DemangledFunc(String.format("%s::%s",
            localSigNullable.basicSignature, memberSigNullable.basicSignature),
              memberSigNullable.ctrDtrType);
      } else {
        throw context.generateFormatException();  // local name is nested within local name
      }
    }
    // not a local name
    
    ScopedName nameNullable =
        ScopedName.demangle(context, true, Obligatory.YES);
    
    // This is set even when null, so a later "T_" reference can only resolve against this name's
    // own template arguments.
    context.abbreviatedNames.templateFuncTypeArgs = nameNullable.templateArgs;
    // Constructors and destructors have no return type, so only other template functions skip one
    // here.
    if ((nameNullable.templateArgs != null) && (nameNullable.ctrDtrType == null)) {
      // template functions encode their return type here; it is skipped.
      demangleType(context, Obligatory.YES);
    }
    StringBuilder sigBuilder = new StringBuilder(nameNullable.name);
    if (context.isDone()) {
      if (!endAllowed) {
        throw context.generateFormatException();
      }
    } else {
      sigBuilder.append(demangleFunctionArgListObligatory(context, isLocalScope));
    }
    // Qualifiers go after the argument list, e.g. "f(int) const".
    if (nameNullable.cvQualifiers != null) {
      sigBuilder.append(nameNullable.cvQualifiers);
    }
    return new DemangledFunc(sigBuilder.toString(), nameNullable.ctrDtrType);
  }
  
  private static boolean isLocalName(Context context) {
    return context.advanceIfCurIs('Z');
  }

  private static boolean isVirtualThunk(Context context) throws FormatException {
    if (context.advanceIfCurIs('T')) {
      // TODO: Also calculate the call offset or the virtual table offset.
      context.advancePastOneOf('c', 'h', 'v');
      return true;
    }

    return false;
  }

  /**
   * Demangle the function argument list or sublist and wrap it in parentheses (e.g. '(int, bool)').
   * If this is starting a new argument list (i.e. not in a recursive call)
   * then the list MUST end after this call.
   * (If the list is a sublist for
   * member function pointer type then it MUST NOT end after this call).
   */
  private static String demangleFunctionArgListObligatory(Context context, boolean isLocalScope)
      throws FormatException {
    ArrayList<String> argList = demangleParamTypeList(context, false, isLocalScope);
    StringBuilder builder = new StringBuilder("(");
    int numArgs = argList.size();
    // The do-while in demangleParamTypeList always adds at least one element.
    assert numArgs >= 1;
    // A lone "v" means an empty list and prints as "()". A void followed by further arguments is
    // malformed.
    if (argList.get(0).equals("void")) {
      if (numArgs > 1) {
        throw context.generateFormatException();
      }
    } else {
      Utils.appendArgsTo(argList, builder);
    }
    builder.append(')');
    return builder.toString();
  }
  
  /**
   * Demangle function parameter type list (e.g. 'int bool') or template arguments
   * and return the result as a list of strings.
   * @param allowExpressions is true iff template arguments.
   * @param endPreordained is true iff the list is terminated by 'E'.
   * @throws FormatException
   */
  private static ArrayList<String> demangleParamTypeList(
      Context context, boolean allowExpressions, boolean endPreordained)
      throws FormatException {
    ArrayList<String> argList = new ArrayList<String>(4);
    
    boolean isFinished = false;
    // The loop runs at least once, so a list must hold at least one entry.
    do {
      String typeNullable = null;
      // Literals ('L') and expressions ('X') are tried before types, because their leading letters
      // would otherwise be parsed as type codes.
      if (allowExpressions) {
        typeNullable = demangleConstantExpression(context);
        if (typeNullable == null) {
          typeNullable = demangleGeneralExpression(context);
        }
      }
      if (typeNullable == null) {
        typeNullable = demangleType(context, Obligatory.YES);
      }
      argList.add(typeNullable);
      // An unterminated list stops at the end of the string. An 'E'-terminated list that hits the
      // end first is malformed.
      boolean isEndAfterArgument = context.isDone();
      if (endPreordained) {
        if (isEndAfterArgument) {
          throw context.generateFormatException();
        }
        // else: no end after argument => end after E => the condition E is valid
        if (context.advanceIfCurIs('E')) {
          isFinished = true;
        } else {
          // more arguments follow, so continue
        }
      } else {
        isFinished = isEndAfterArgument;
      }
    } while (!isFinished);
    
    return argList;
  }
  
  /**
   * If the current part of the mangled string represents template arguments
   * then parse and return it, otherwise return {@code null}.
   * A non-null template name is recorded as an abbreviation before the arguments are parsed.
   */
  static ArrayList<String> demangleTemplateArgs(Context context, AbbreviatedName templateName)
      throws FormatException {
    if (!context.advanceIfCurIs('I')) {
      return null;
    }
    // The template name is recorded before its arguments are parsed, so that abbreviation indices
    // follow the order in which names appear.
    if (templateName != null) {
      context.abbreviatedNames.add(templateName);
    }
    return demangleParamTypeList(context, true, true);
  }

  /**
   * Demangle the current position of the name as a type.  Do not use this method for member 
   * function pointer types.  The other argument is simply passed on.
   */
  static String demangleType(Context context, Obligatory obligatory)
      throws FormatException {
    // With nothing left, the result is null or a failure, depending on obligatory.
    if (context.isDone()) {
      return obligatory.returnNullIfAllowed(context);
    }
    
    String typeNullable;
    // Function types come first because "PF" must not be taken as a pointer qualifier followed by
    // a type.
    typeNullable = demangleFunctionType(context, null);
    if (typeNullable == null) {
      // Priority to non-name-types, so as to prevent demangling
      // "Pi" from giving (name "Pin"), (pointer-qualification "*")
      String qualificationNullable = demangleQualificationUnit(context);
      if (qualificationNullable != null) {
        // The qualifier code comes before the type, but it is printed after it. For example, "PKc"
        // gives "char" + " const" and then "*", which is "char const*".
        String underlyingType = demangleType(context, Obligatory.YES); // could be abbreviated
        typeNullable = underlyingType + qualificationNullable;
      } else {
        typeNullable = demangleMemberPointerType(context);
        if (typeNullable == null) {
          typeNullable = demangleArrayType(context);
        }
      }
    }
    // Only composite types built here are recorded as abbreviations. Builtin types are never
    // recorded.
    if (typeNullable != null) {
      context.abbreviatedNames.addRegularName(typeNullable);
    } else {
      typeNullable = demanglePrimitiveType(context);
      if (typeNullable == null) {
        ScopedName compositeNullable = ScopedName.demangle(context, false, obligatory);
        if (compositeNullable != null) {
          typeNullable = compositeNullable.name;
        }
      }
    }
    return typeNullable;
  }
  
  private static String demangleArrayType(Context context) throws FormatException {
    if (!context.advanceIfCurIs('A')) {
      return null;
    }
    // The form is A<size>_<type>, e.g. "A10_i" gives "int[10]".
    Long arraySize = NumDemangler.demangleLong(context, Obligatory.YES);
    context.advancePast('_');
    String basicType = demangleType(context, Obligatory.YES); // could be abbreviated
    return String.format("%s[%d]", basicType, arraySize);
  }
  
  /**
   * Called by demangleParamTypeList().
   * 
   * @return the demangled representaion appropriate to the G++ demangler
   * @throws FormatException 
   */
  private static String demangleConstantExpression(Context context) throws FormatException {
    if (!context.advanceIfCurIs('L')) {
      return null;
    }
    String type = demangleType(context, Obligatory.YES);
    // 'n' marks a negative literal, and the digits that follow are read as a non-negative long.
    boolean isNegative = context.advanceIfCurIs('n');
    // The value must fit in a long:
    Long value = NumDemangler.demangleLong(context, Obligatory.YES);
    context.advancePast('E');
    try {
      // Examples: "Lin5E" gives "(int)-5", "Ll3E" gives "3L", and "Lb1E" gives "true".
      return getConstantExpressionRepresentation(type, value, isNegative);
    } catch (DemanglingException e) {
      throw context.generateFormatException(e);
    }
  }
  
  private static String getConstantExpressionRepresentation(
      String type, Long value, boolean isNegativeOverride) throws DemanglingException {
    long typedValue = value.longValue();
    String representationIfBoolean =
        getRepresentationIfBoolean(type, typedValue, isNegativeOverride);
    // Bool is checked before negation is applied, so a negative bool literal is rejected rather
    // than negated.
    if (representationIfBoolean != null) {
      return representationIfBoolean;
    }
    if (isNegativeOverride) {
      typedValue = -typedValue;
    }
    return getRepresentationAsNumeric(type, typedValue);
  }
  
  private static String getRepresentationIfBoolean(
      String type, long value, boolean isNegative) throws DemanglingException {
    if (!type.equals("bool")) {
      return null;
    }
    // else:
    if (isNegative) {
      throw new DemanglingException();
    }
    return getBooleanRepresentationFromLong(value);
  }
    
  /**
   * @return true or false as appropriate.
   * @throws DemanglingException if the long value is neither 0 nor 1.
   */
  private static String getBooleanRepresentationFromLong(long k) throws DemanglingException {
    if (k == 1) {
      return "true";
    } else if (k == 0) {
      return "false";
    } else {
      throw new DemanglingException();
    }
  }
  
  private static String getRepresentationAsNumeric(String type, long typedValue) {
    // Any type ending in " long" (e.g. "unsigned long", "long long") is printed with an L suffix
    // instead of a cast.
    if (type.equals("long") || type.endsWith(" long")) {
      return String.format("%dL", typedValue); // "signedness" is not available
    } else {
      return String.format("(%s)%d", type, typedValue);
    }
  }
  
  /**
   * Called by demangleParamTypeList().
   * Demangles an expression of the form 'X[nt]sr&lt;type&gt;&lt;name&gt;E' into "[!]type::name".
   */
  private static String demangleGeneralExpression(Context context) throws FormatException {
    if (!context.advanceIfCurIs('X')) {
      return null;
    }
    // A leading "nt" is printed as '!' before "type::name".
    boolean isNegative = context.advanceIfCurIs("nt");
    context.advancePast("sr");
    String type = demangleType(context, Obligatory.YES);
    String conversionOpNameNullable =
        NamePart.demangleUnAbbreviated(context, Obligatory.YES);
    context.advancePast('E');
    StringBuilder builder = new StringBuilder();
    if (isNegative) {
      builder.append('!');
    }
    builder.append(type).append("::").append(conversionOpNameNullable);
    return builder.toString();
  }
  
  @SuppressWarnings("null")
  private static String demangleFunctionType(Context context, String classNameNullable)
      throws FormatException {
    // Function pointers have the form 'PF..'.
    // If this is a member function type (as opposed to function) then the code 'M'
    // is always skipped before the user-defined type is demangled.
    boolean isFunctionPointer;
    // "PF" is a function pointer. A bare 'F' counts as a pointer only inside a member pointer,
    // where a class name is given.
    if (context.advanceIfCurIs("PF")) {
      isFunctionPointer = true;
    } else if (context.advanceIfCurIs('F')) {
      isFunctionPointer = (classNameNullable != null);
    } else {
      return null;
    }
    String retType = demangleType(context, Obligatory.YES);
    // Function-type argument lists are 'E'-terminated, which is why isLocalScope is passed as
    // true.
    String argList = demangleFunctionArgListObligatory(context, true);
    StringBuilder sigBuilder = new StringBuilder(retType).append('(');
    if (classNameNullable != null) {
      sigBuilder.append(classNameNullable).append("::");
    }
    // The '*' goes inside the parentheses after any class prefix. For example, retType "void",
    // class "A" and args "(int)" give "void(A::*)(int)", and without a class, "void(*)(int)".
    int asteriskPosition = sigBuilder.length();
    sigBuilder.append(')').append(argList);
    String signature = sigBuilder.toString();
    if (isFunctionPointer) {
      // the function type itself is recorded before the pointer is added
      context.abbreviatedNames.addRegularName(signature);
      sigBuilder.insert(asteriskPosition, '*');
      signature = sigBuilder.toString();
    }
    return signature;
  }
  
  private static String demangleMemberPointerType(Context context) throws FormatException {
    if (!context.advanceIfCurIs('M')) {
      return null;
    }
    ScopedName scopedName =
        ScopedName.demangle(context, false, Obligatory.YES);
    StringBuilder sigBuilder = new StringBuilder();
    // Qualifiers between the class and the function type belong to the member function and are
    // appended after its signature; for member data they qualify the data type.
    String cvQualificationsNullable = demangleCvQualifiers(context);
    // Is this a member function or a member data?
    String functionSignature = demangleFunctionType(context, scopedName.name);
    if (functionSignature != null) {
      // member function
      sigBuilder.append(functionSignature);
      if (cvQualificationsNullable != null) {
        sigBuilder.append(cvQualificationsNullable);
      }
    } else {
      // member data
      sigBuilder.append(demangleType(context, Obligatory.YES));
      if (cvQualificationsNullable != null) {
        sigBuilder.append(cvQualificationsNullable);
      }
      sigBuilder.append(' ');
      sigBuilder.append(scopedName.name);
      sigBuilder.append("::*");
    }
    return sigBuilder.toString();
  }
  
  /** 
   * @return the demangled qualifiers, or null if there are none at the current position.
   * Handles 0, 1 or more vendor extended qualifiers ('U' followed by a source name),
   * followed by possibly 'r' (restrict), possibly 'V' (volatile) and possibly 'K' (const),
   * in that order.
   */
  static String demangleCvQualifiers(Context context) throws FormatException {
    StringBuilder builder = new StringBuilder();
    String vendorQualifier = null;
    // This accepts any number of vendor qualifiers, then at most one each of r, V and K in that
    // order. Letters out of that order are left unconsumed. Every part starts with a space.
    do {
      vendorQualifier = demangleVendorQualifer(context);
      if (vendorQualifier != null) {
        builder.append(' ').append(vendorQualifier);
      }
    } while (vendorQualifier != null);
    
    if (context.advanceIfCurIs('r')) {
      builder.append(" restrict");
    }
    if (context.advanceIfCurIs('V')) {
      builder.append(" volatile");
    }
    if (context.advanceIfCurIs('K')) {
      builder.append(" const");
    }
    // Nothing matched, so the caller can fall back to the single-letter qualification codes.
    if (builder.length() > 0) {
      return builder.toString();
    } else {
      return null; // no match
    }
  }
  
  /**
   * May return an empty String
   */
  private static String demangleVendorQualifer(Context context) throws FormatException {
    if (context.advanceIfCurIs('U')) {
      return demangleFullyGivenName(context, Obligatory.YES);
    } else {
      return null;
    }
  }

  /**
   * @return the qualification, or null if there is none at the current position
   */
  private static String demangleQualificationUnit(Context context) throws FormatException {
    String cvQualificationsNullable = demangleCvQualifiers(context);
    if (cvQualificationsNullable != null) {
      return cvQualificationsNullable;
    } else {
      // Single-letter codes are looked up only when no cv-qualifier was present.
      return context.getMappedValueIfCurIsAKey(SIMPLE_QUALIFICATION_CODES, Obligatory.NO);
    }
  }
  
  private static final Map<Character, String> SIMPLE_QUALIFICATION_CODES =
      new HashMap<Character, String>(8);

  static {
    SIMPLE_QUALIFICATION_CODES.put('P', "*");
    SIMPLE_QUALIFICATION_CODES.put('R', "&");
    SIMPLE_QUALIFICATION_CODES.put('O', "&&");
    SIMPLE_QUALIFICATION_CODES.put('C', " complex"); // not sure about this one
    SIMPLE_QUALIFICATION_CODES.put('G', " imaginary"); // not sure about this one
  }
  
  /**
   * Get the fully given name unit (source-name) from the beginning of the mangled string:
   * a positive length followed by that many characters.
   * @return the demangled name, or NULL if obligatory is "no" and the string does not start with
   *         a positive integer
   * @throws FormatException if obligatory is "yes" and there is no length,
   *          or the length exceeds that of the mangled string.
   */
  static String demangleFullyGivenName(Context context, Obligatory obligatory) throws FormatException {
    // -1 means no length digits are present; otherwise the length is positive.
    int length = NumDemangler.optionallyDemanglePositiveInt(context);
    if (length == -1) {
      return obligatory.returnNullIfAllowed(context);
    }
    // This fails if fewer than length characters remain.
    return context.getNextSubstring(length);
  }
  
  private static String demanglePrimitiveType(Context context) throws FormatException {
    return context.getMappedValueIfCurIsAKey(PRIMITIVE_CODE_MAP, Obligatory.NO);
  }
  /**
   * Single-character codes of the builtin types.
   */
  private static final Map<Character, String> PRIMITIVE_CODE_MAP =
      new HashMap<Character, String>(32);
      
  static {
    PRIMITIVE_CODE_MAP.put('a', "signed char");
    PRIMITIVE_CODE_MAP.put('b', "bool");
    PRIMITIVE_CODE_MAP.put('c', "char");
    PRIMITIVE_CODE_MAP.put('d', "double");
    PRIMITIVE_CODE_MAP.put('e', "long double");
    PRIMITIVE_CODE_MAP.put('f', "float");
    PRIMITIVE_CODE_MAP.put('g', "__float128");
    PRIMITIVE_CODE_MAP.put('h', "unsigned char");
    PRIMITIVE_CODE_MAP.put('i', "int");
    PRIMITIVE_CODE_MAP.put('j', "unsigned int");
    PRIMITIVE_CODE_MAP.put('l', "long");
    PRIMITIVE_CODE_MAP.put('m', "unsigned long");
    PRIMITIVE_CODE_MAP.put('n', "__int128");
    PRIMITIVE_CODE_MAP.put('o', "unsigned __int128");
    PRIMITIVE_CODE_MAP.put('s', "short");
    PRIMITIVE_CODE_MAP.put('t', "unsigned short");
    PRIMITIVE_CODE_MAP.put('v', "void");
    PRIMITIVE_CODE_MAP.put('w', "wchar_t");
    PRIMITIVE_CODE_MAP.put('x', "long long");
    PRIMITIVE_CODE_MAP.put('y', "unsigned long long");
    // 'z' stands for a variadic argument list.
    PRIMITIVE_CODE_MAP.put('z', "...");
  }
}

package com.ibm.contest.shared.gnudemangler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for classes and functions that are called from ScopedName.
 *
 */
class NamePart {

  // TODO: consider holding a pointer to the abbreviatedNames, so that
  // ScopedName.demangle() can record a ScopedName instead of the polymorphic class NamePart 

  final String demangled;
  final boolean isAbbreviation;

  /**
   * The code for the cast operator (a.k.a. conversion).
   * It must be handled separately because the target type follows the operator code.
   */
  private static final String CAST_OPERATOR = "";

  /**
   * @param demangled
   * @param isAbbreviation
   */
  private NamePart(String demangled, boolean isAbbreviation) {
    this.demangled = demangled;
    this.isAbbreviation = isAbbreviation;
  }
  
  boolean isOnlyStdPrefix() {
    return demangled.length() == 0;
  }
  
  /**
   * Demangles a non-abbreviated name part: a source name or an operator.
   * @return a String of the demangled inner name, or null if failed
   */
  static String demangleUnAbbreviated(Context context, Obligatory obligatory) throws FormatException {
    // A source name, which starts with a length digit, is tried before the two-letter operator
    // codes.
    String namePartNullable = 
        FuncDemangler.demangleFullyGivenName(context, Obligatory.NO);
    if (namePartNullable != null) {
      return namePartNullable;
    } else {
      return obligatory.returnValueHandleNull(demangleOperator(context), context);
    }
  }
  
  /**
   * @throws FormatException
   */
  static NamePart demangle(Context context, Obligatory obligatory)
      throws FormatException {
    // Substitutions and template-parameter references are flagged as abbreviations; source names
    // and operators are not.
    boolean isAbbreviation = false;
    String namePartNullable =
        demangleUnAbbreviated(context, Obligatory.NO);
    if (namePartNullable == null) {
      isAbbreviation = true;
      // 'S' substitutions are tried before 'T' template-parameter references.
      namePartNullable = demangleSubstitutedName(context);
      if (namePartNullable == null) {
        namePartNullable = demangleAbbreviatedTemplateArg(context);
      }
    }
    NamePart objectNullable;
    if (namePartNullable == null) {
      objectNullable = obligatory.returnNullIfAllowed(context);
    } else {
      objectNullable = new NamePart(namePartNullable, isAbbreviation);
    }
    return objectNullable;
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings("ES_COMPARING_STRINGS_WITH_EQ")
  private static String demangleOperator(Context context) throws FormatException {
    String demangledNullable = context.getMappedValueIfCurTwoCharsAreAKey(
        OPERATOR_CODE_TO_SHORT_NAME);
    if (demangledNullable == null) {
      return null;
    } else if (demangledNullable == CAST_OPERATOR) {
      // cast operators are the only ones with CAST_OPERATOR
      return demangleCastOperator(context);
    } else {
      // For example, "pl" gives "operator+", and "nw" gives "operator new" because the mapped
      // value starts with a space.
      return "operator" + demangledNullable;
    }
  }

  /**
   * Maps the two-letter operator codes to the text following "operator".
   */
  private final static Map<Context.CharPair, String> OPERATOR_CODE_TO_SHORT_NAME =
      new HashMap<Context.CharPair, String>(32);

  static {
    addOperatorCode("aa", "&&");
    addOperatorCode("ad", "&"); // unary -- not sure about this one
    addOperatorCode("an", "&"); // binary -- not sure about this one
    addOperatorCode("aN", "&=");
    addOperatorCode("aS", "=");
    addOperatorCode("cl", "()");
    addOperatorCode("cm", ",");
    addOperatorCode("co", "~");
    addOperatorCode("cv", CAST_OPERATOR);
    addOperatorCode("da", " delete[]");
    addOperatorCode("de", "*"); // unary -- not sure about this one
    addOperatorCode("dl", " delete");
    addOperatorCode("dv", "/");
    addOperatorCode("dV", "/=");
    addOperatorCode("eo", "^");
    addOperatorCode("eO", "^=");
    addOperatorCode("eq", "==");
    addOperatorCode("ge", ">=");
    addOperatorCode("gt", ">");
    addOperatorCode("ix", "[]");
    addOperatorCode("le", "<=");
    addOperatorCode("ls", "<<");
    addOperatorCode("lS", "<<=");
    addOperatorCode("lt", "<");
    addOperatorCode("mi", "-"); // binary
    addOperatorCode("mI", "-=");
    addOperatorCode("ml", "*"); // binary
    addOperatorCode("mL", "*=");
    addOperatorCode("mm", "--"); // postfix or infix -- not sure about this
    addOperatorCode("na", " new[]");
    addOperatorCode("ne", "!=");
    addOperatorCode("ng", "-"); // unary
    addOperatorCode("nt", "!"); // same as entry in the case of GeneralExpressions
    addOperatorCode("nw", " new");
    addOperatorCode("oo", "||");
    addOperatorCode("or", "|");
    addOperatorCode("oR", "|=");
    addOperatorCode("pl", "+"); // binary
    addOperatorCode("ps", "+"); // unary
    addOperatorCode("pL", "+=");
    addOperatorCode("pm", "->*");
    addOperatorCode("pp", "++"); // postfix or infix -- not sure about this
    addOperatorCode("pt", "->");
    addOperatorCode("rm", "%"); // binary
    addOperatorCode("rM", "%=");
    addOperatorCode("rs", ">>"); // binary
    addOperatorCode("rS", ">>=");
    addOperatorCode("st", " sizeof"); // precede with argument --- type is this clear in all cases?
    addOperatorCode("sz", " sizeof"); // precede with argument
    addOperatorCode("sZ", " sizeof"); // sometimes returns the size of a type
  }
  
  /**
   * Used only to construct OPERATOR_CODE_TO_SHORT_NAME.
   */
  private static void addOperatorCode(String knownLengthKey, String demangledValue) {
    assert knownLengthKey.length() == 2;
    Context.CharPair key = new Context.CharPair(knownLengthKey.charAt(0), knownLengthKey.charAt(1));
    OPERATOR_CODE_TO_SHORT_NAME.put(key, demangledValue);
  }

  /**
   * Demangles the target type that follows the mangled sequence "cv", e.g.:
   *   "cvi"  (for int), or:
   *   "cv4mpp"
   * The type must be followed by "Ev", possibly after template args.
   * @throws FormatException
   */
  private static String demangleCastOperator(Context context) throws FormatException {
    // Template is considered before simple cast - needs to recursively invoke demangleType()
    // because abbreviations could be part of the template.
    SavedCopy stateBeforeDemanglingType = context.new SavedCopy();
    // On this first pass the template arguments of the cast target are not known yet. "T_"
    // references therefore yield a placeholder instead of failing.
    context.expandTemplateArguments = false;
    String castType = FuncDemangler.demangleType(context, Obligatory.YES);
    ArrayList<String> templateArgs = FuncDemangler.demangleTemplateArgs(context, AbbreviatedNames.UNREFERRABLE);
    // The cast type, with any template arguments, must be followed by "Ev".
    context.verifyCur("Ev");
    context.expandTemplateArguments = true;
    
    if (templateArgs != null) {
      // demangle the type again, now with the template args known
      context.abbreviatedNames.templateFuncTypeArgs = templateArgs;
    }
    // The position after the template arguments is saved. The type is then re-parsed from its
    // start with the arguments known, and parsing returns to that saved position. Without
    // template arguments a "T_" of the type now fails instead of giving the placeholder.
    Context.SavedCopy stateBeforeRedemanglingType = context.new SavedCopy();
    stateBeforeDemanglingType.revertToIt();
    castType = FuncDemangler.demangleType(context, Obligatory.YES);
    stateBeforeRedemanglingType.revertToIt();
    return "operator " + castType;
  }
  
  private static final int NO_SUBSTITUION = -1;

  /**
   * Check if abbreviations (e.g. insance of S_) exist.
   * @return demangled abbreviation, or null if there is no abbreviation in the current position.
   * @throws FormatException On a malformed or unsupported name abbreviation.
   */
  private static String demangleSubstitutedName(Context context) throws FormatException {
    if (context.advanceIfCurIs('S')) {
      String name;
      name = demangleSubstitutionForPreviousIfCurIs(context);
      if (name == null) {
        // After 'S' without a "<n>_" index, a known standard letter is obligatory; any other
        // letter fails.
        name = demangleSubstitutionForStandard(context);  
      }
      return name;
    } else {
      return null;
    }
  }
  
  private static String demangleSubstitutionForPreviousIfCurIs(Context context)
      throws FormatException {
    int substitutionOrder = demangleSubstitutionOrderIfCurIs(context, true);
    if (substitutionOrder != NO_SUBSTITUION) {
      assert substitutionOrder >= 0;
      try {
        return context.abbreviatedNames.getAbbreviatedName(substitutionOrder);
      } catch (DemanglingException e) {
        throw context.generateFormatException(e);
      }
    }
    return null;
  }
  
  /**
   * @return the substitution order or NO_SUBSTITUION if this is not a substitution.
   * @throws FormatException if the expected '_' is missing.
   */
  private static int demangleSubstitutionOrderIfCurIs(Context context, boolean alsoSubstituteStd)
      throws FormatException {
    // "_" alone gives 0, and a number followed by '_' gives that number plus one, e.g. "S_" gives
    // 0 and "S0_" gives 1.
    int order = NumDemangler.optionallyDemangleNonnegativeInt(context, alsoSubstituteStd);
    // "_" alone is order 0, a number followed by "_" is that number plus one.
    if (context.advanceIfCurIs('_')) {
      if (order == -1) {
        return 0;
      } else {
        return order + 1;
      }
    } else {
      if (order == -1) {
        return NO_SUBSTITUION;
      } else {
        // Digits without the closing '_' are malformed.
        throw context.generateFormatException();
      }
    }
  }
  
  private static final Map<Character, String> STANDARD_SUBSTIUTION_SECOND_LETTERS =
      new HashMap<Character, String>(8);
  
  static {
    STANDARD_SUBSTIUTION_SECOND_LETTERS.put('a', "allocator");
    STANDARD_SUBSTIUTION_SECOND_LETTERS.put('b', "basic_string");
    STANDARD_SUBSTIUTION_SECOND_LETTERS.put('d', "iostream");
    STANDARD_SUBSTIUTION_SECOND_LETTERS.put('i', "istream");
    STANDARD_SUBSTIUTION_SECOND_LETTERS.put('o', "ostream");
    STANDARD_SUBSTIUTION_SECOND_LETTERS.put('s', "string");
    STANDARD_SUBSTIUTION_SECOND_LETTERS.put('t', "");
  }
  
  /**
   * @return standard substitutions, e.g. "string" given "Ss".
   */
  private static String demangleSubstitutionForStandard(Context context)
      throws FormatException {
    // return a value that can be appended straight
    return context.getMappedValueIfCurIsAKey(STANDARD_SUBSTIUTION_SECOND_LETTERS, Obligatory.YES);
  }

  /**
   * @return the template argument referred to by "T[number]_", "don't-use-this" while
   *   template arguments are not expanded, or null if there is no such reference.
   * @throws FormatException
   */
  private static String demangleAbbreviatedTemplateArg(Context context) throws FormatException {
    if (!context.advanceIfCurIs('T')) {
      return null;
    }
    // else:
    int argOrder = demangleSubstitutionOrderIfCurIs(context, false);
    if (argOrder != NO_SUBSTITUION) {
      assert argOrder >= 0;
      if (context.expandTemplateArguments) {
        try {
          return context.abbreviatedNames.getAbbreviatedTemplateArg(argOrder);
        } catch (DemanglingException e) {
          throw context.generateFormatException(e);
        }
      } else {
        // Returned only while demangleCastOperator has expansion turned off; that first-pass
        // result is discarded.
        return "don't-use-this";
      }
    } else {
      return null;
    }
  }
 
}

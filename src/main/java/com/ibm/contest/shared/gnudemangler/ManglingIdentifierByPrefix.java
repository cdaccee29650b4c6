package com.ibm.contest.shared.gnudemangler;

/** 
 * 
 * This class data field indicate if the the given string is mangled.
 */
public class ManglingIdentifierByPrefix {

  private static final String PREFIX = "_Z";
  private static final int PREFIX_LEN = PREFIX.length();

  /**
   * This prefix also ends in "_Z", so the mangled body starts right after it, just as with the
   * plain prefix.
   */
  private static final String GLOBAL_PREFIX = "_GLOBAL__I__Z";
  private static final int GLOBAL_PREFIX_LEN = GLOBAL_PREFIX.length();

  /**
   * indicates that the string given to us is a mangled C++
   * function or variable
   */
  public final boolean isProbablyMangled;
  /** index into the mangled string where given, mangled function/variable begins */
  final int positionAfterPrefix;
  /**
   * indicates that the string starts with the global initializer prefix
   */
  final boolean isGlobal;

  /** 
   * Create an identifier for the given string, judged by its prefix.
   * @param mangled
   */
  public ManglingIdentifierByPrefix(String mangled) {
    // The two prefixes differ in their second character, so at most one of them can match.
    if (mangled.startsWith(PREFIX)) {
      isProbablyMangled = true;
      isGlobal = false;
      positionAfterPrefix = PREFIX_LEN;
    } else if (mangled.startsWith(GLOBAL_PREFIX)) {
      isProbablyMangled = true;
      isGlobal = true;
      positionAfterPrefix = GLOBAL_PREFIX_LEN;
    } else {
      isProbablyMangled = false;
      isGlobal = false;
      // -1 marks a string that is not mangled, and it is never a valid position.
      positionAfterPrefix = -1;
    }
  }

}

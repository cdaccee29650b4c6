/*
 * Carries the method signature and the name of the exceeded limit; no message is set.
 */
package com.ibm.contest.instrumentation.methodhandling;

public class LimitExceededException extends Exception {
  public final String whichLimit;
  public final String methodSignature;
  LimitExceededException(String methodSignature, String whichLimit) {
    this.whichLimit = whichLimit;
    this.methodSignature = methodSignature;
  }
}

package com.ibm.contest.instrumentation;

/**
 * The InstrumentationException represents a recoverable runtime exception that
 * occurs during instrumentation.
 */
class InstrumentationException extends Exception
{
  /**
   * The problem text without the prefix, used on its own in failure results.
   */
  final String problem;

  /**
   * The message reads "prefix: problem".
   */
  InstrumentationException(String msgPrefix, String problem)
  {
    super(msgPrefix + ": " + problem);
    this.problem = problem;
  }
}

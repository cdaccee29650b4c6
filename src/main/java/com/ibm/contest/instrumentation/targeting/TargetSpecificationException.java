/*
 * Signals an invalid or contradictory class or location targeting specification, carrying only a
 * message.
 */
package com.ibm.contest.instrumentation.targeting;

import com.ibm.contest.instrumentation.SpecificationException;

public class TargetSpecificationException extends SpecificationException {

  TargetSpecificationException(String message) {
    super(message);
  }
}

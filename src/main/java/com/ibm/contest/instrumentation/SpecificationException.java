/*
 * A checked exception for specification problems; only subclasses or this package can construct
 * it.
 */
package com.ibm.contest.instrumentation;

public class SpecificationException extends Exception {
    protected SpecificationException(String msg) {
        super(msg);
    }
}

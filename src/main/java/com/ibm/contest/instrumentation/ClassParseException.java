package com.ibm.contest.instrumentation;

/**
 * The bytes given as a class could not be read as one.
 */
@SuppressWarnings("serial")
public class ClassParseException extends InstrumentationException {
    ClassParseException(String classSource, Exception cause) {
        super(classSource, "could not parse the class");
        initCause(cause);
    }
}

package com.ibm.contest.instrumentation;

/**
 * The class as a whole holds bytecode that the instrumentor does not expect, so it is left as it is.
 */
@SuppressWarnings("serial")
public class ClassBytecodeSurpriseException extends InstrumentationException {
    ClassBytecodeSurpriseException(String className, Exception cause) {
        super(className, "unexpected bytecode: " + cause.getMessage());
        initCause(cause);
    }
}

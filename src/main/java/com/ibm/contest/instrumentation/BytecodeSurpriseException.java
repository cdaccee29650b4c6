package com.ibm.contest.instrumentation;

/**
 * A method holds bytecode that the instrumentor does not expect; the method is left as it is.
 */
@SuppressWarnings("serial")
public class BytecodeSurpriseException extends Exception {
    public BytecodeSurpriseException(String problem, String where) {
        super(problem + ": " + where);
    }
}

package com.ibm.contest.instrumentation;

/**
 * A class that already carries the tool's mark is not instrumented again.
 */
@SuppressWarnings("serial")
public class AlreadyInstrumentedException extends InstrumentationException {
    AlreadyInstrumentedException(String classSource) {
        super(classSource, "already instrumented");
    }
}

package com.ibm.contest.instrumentation;

/**
 * Called by user code around code that the tool should leave alone:
 * <code>Instrumentation.disable(); ... Instrumentation.enable();</code>
 * The calls do nothing at run time; the instrumentor sees them in the bytecode.
 */
public final class Instrumentation {
    /** The text of a call to disable() in the bytecode. */
    public static final String DISABLE_INVOCATION_BYTECODE =
        "invokestatic void " + Instrumentation.class.getName() + ".disable()";
    /** The text of a call to enable() in the bytecode. */
    public static final String ENABLE_INVOCATION_BYTECODE =
        "invokestatic void " + Instrumentation.class.getName() + ".enable()";

    private Instrumentation() { }

    public static void disable() { }

    public static void enable() { }
}

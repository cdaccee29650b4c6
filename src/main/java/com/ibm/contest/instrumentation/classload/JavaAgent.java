/*
 * Agent entry point: before the application's main runs, premain stores the JVM's Instrumentation
 * and registers the transformer only if it was created. Instrumentor calls
 * removeContestInstrumentor after fatal failures, which uses the stored Instrumentation.
 */
package com.ibm.contest.instrumentation.classload;

import java.lang.instrument.Instrumentation;

public class JavaAgent {

    private static Instrumentation jvmInstrumentor;
    private static Instrumentor contestInstrumentor;

    /**
     * entry of Contest when used through class instrumentation
     * @param agentArgs
     * @param instrumentation
     */
    public static void premain(@SuppressWarnings("unused") String agentArgs, Instrumentation instrumentation) {
        jvmInstrumentor = instrumentation;
        contestInstrumentor = Instrumentor.getInstrumentor_nullIfFailed();
        if (contestInstrumentor != null) {
            instrumentation.addTransformer(contestInstrumentor);
        }
    }

    static void removeContestInstrumentor() {
        // Relies on premain having stored jvmInstrumentor; only a registered transformer calls
        // this.
        jvmInstrumentor.removeTransformer(contestInstrumentor);
    }
}

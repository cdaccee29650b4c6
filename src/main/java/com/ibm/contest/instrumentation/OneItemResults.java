/*
 * Each factory method builds a result holding one outcome through the inherited report methods.
 * The class-number-limit result is the exception: it holds no class. report then turns that
 * outcome into one printed line per class, followed by any warnings.
 */
package com.ibm.contest.instrumentation;

import com.ibm.contest.config.ClassNumLimit;
import com.ibm.contest.runtime.VerbosePrinter;

import java.util.Iterator;
import java.util.Map;

/**
 * Holds the results of trying to instrument a single item (class) of a container.
 * The IGNORED instance serves as a default result with nothing reported.
 */
class OneItemResults extends ClassGroupResults {
    /**
     * A shared instance with no outcome recorded and isFailure false.
     */
    final static OneItemResults IGNORED = new OneItemResults();
    /**
     * True only for results built by failure(); every other factory uses the no-argument
     * constructor.
     */
    final boolean isFailure;
    
    private OneItemResults(boolean isFailure) {
        this.isFailure = isFailure;
    }
    
    private OneItemResults() {
        this(false);
    }
    
    static OneItemResults failure(String failingClass, String message) {
        OneItemResults result = new OneItemResults(true);
        result.reportFailure(failingClass, message);
        return result;
    }
    
    static OneItemResults excluded(String excludedClass) {
        OneItemResults result = new OneItemResults();
        result.reportExcluded(excludedClass);
        return result;
    }
    
    static OneItemResults success(String successClass) {
        OneItemResults result = new OneItemResults();
        result.reportSuccessful(successClass);
        return result;
    }
    
    static OneItemResults writeTasksRedundant(String className) {
        OneItemResults result = new OneItemResults();
        result.reportWriteTasksRedundant(className);
        return result;
    }
    
    /**
     * No class name is recorded, so report's count check passes through isClassNumLimitHit instead
     * of through a count of one.
     */
    static OneItemResults classNumLimitExceeded() {
        OneItemResults result = new OneItemResults();
        result.reportClassNumLimitHit();
        return result;
    }
    
    @Override
    void report(String classInFile, boolean writingTasks) {
        int sNum = getSuccessfuls().size();
        int eNum = getExcluded().size();
        Map<String, String> fails = getFailures();
        int fNum = fails.size();
        int wtrNum = getWriteTasksReduendant().size();
        //exactly one result is expected, unless the class number limit was hit
        assert sNum + eNum + fNum + wtrNum == 1 || isClassNumLimitHit();
        
        String msg;
        // The message is chosen by priority: the limit message first, then success, exclusion,
        // redundant tasks, and finally the single failure message.
        if (isClassNumLimitHit()) {
            msg = ClassNumLimit.HIT_MSG;
        } else if (sNum > 0) {
            String verb = writingTasks? "wrote tasks": "instrumented";
            msg = "successfully " + verb;
        } else if (eNum > 0) {
            msg = "excluded per request";
        } else if (wtrNum > 0) {
            // Redundant-tasks results occur only in task-writing runs.
            assert writingTasks;
            msg = "skipped because valid tasks files exist";
        } else {
            // The failures map should hold exactly one entry, whose message is printed. For
            // example, logExceptionAndReturnFailure prints "exception - see output or log".
            Iterator<String> msgIter = fails.values().iterator();
            assert msgIter.hasNext();
            msg = msgIter.next();
            assert !msgIter.hasNext();
        }
        
        System.out.println(classInFile + ": " + msg);
        printWarnings();
    }
    
    static OneItemResults logExceptionAndReturnFailure(Exception e, String classKey) {
        // The stack trace prints as a tool error. The caller gets an ordinary failure result with a
        // fixed message.
        VerbosePrinter.printStackTrace("exception in instrumenting class", e, VerbosePrinter.CONTEST_ERROR);
        return failure(classKey, "exception - see output or log");
    }
}

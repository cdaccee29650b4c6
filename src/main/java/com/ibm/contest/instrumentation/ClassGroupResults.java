package com.ibm.contest.instrumentation;

import com.ibm.contest.config.ClassNumLimit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * The results of instrumenting (or writing the tasks of) a group of classes: a directory, an
 * archive or all the given paths.
 */
public class ClassGroupResults {
    private final Collection<String> successfuls = new LinkedList<String>();
    private final Collection<String> excluded = new LinkedList<String>();
    private final Collection<String> writeTasksRedundant = new LinkedList<String>();
    /** Class label to the failure message. */
    private final Map<String, String> failures = new LinkedHashMap<String, String>();
    private final Set<String> warnings = new LinkedHashSet<String>();
    private boolean classNumLimitHit = false;

    /** Adds the other group's results to these; the other group is left as it is. */
    void add(ClassGroupResults other) {
        successfuls.addAll(other.successfuls);
        excluded.addAll(other.excluded);
        writeTasksRedundant.addAll(other.writeTasksRedundant);
        failures.putAll(other.failures);
        warnings.addAll(other.warnings);
        classNumLimitHit |= other.classNumLimitHit;
    }

    /**
     * Prints the summary of one given path: the counts of each outcome, with the failing classes
     * and their messages.
     */
    void report(String path, boolean writingTasks) {
        System.out.println(path + ':');
        System.out.println("" + successfuls.size() + " classes - " + (writingTasks ? "wrote tasks" : "instrumented"));
        System.out.println("" + excluded.size() + " classes - excluded per request");
        if (!writeTasksRedundant.isEmpty()) {
            System.out.println("" + writeTasksRedundant.size() + " classes - skipped because valid tasks files exist");
        }
        if (!failures.isEmpty()) {
            System.out.println("" + failures.size() + " classes - failed:");
            for (Map.Entry<String, String> failure : failures.entrySet()) {
                System.out.println("  " + failure.getKey() + ": " + failure.getValue());
            }
        }
        if (classNumLimitHit) {
            System.out.println(ClassNumLimit.HIT_MSG);
        }
    }

    boolean isClassNumLimitHit() {
        return classNumLimitHit;
    }

    void addWarningsFrom(WarningsHandler warningsHandler) {
        warnings.addAll(warningsHandler.getGenericWarnings());
    }

    void printWarnings() {
        for (String warning : warnings) {
            System.out.println("warning: " + warning + " (see log)");
        }
    }

    public Collection<String> getSuccessfuls() {
        return successfuls;
    }

    public Collection<String> getExcluded() {
        return excluded;
    }

    /** Class label to the failure message. */
    public Map<String, String> getFailures() {
        return failures;
    }

    public Collection<String> getWriteTasksReduendant() {
        return writeTasksRedundant;
    }

    void reportFailure(String failingClass, String message) {
        failures.put(failingClass, message);
    }

    void reportExcluded(String excludedClass) {
        excluded.add(excludedClass);
    }

    void reportSuccessful(String successClass) {
        successfuls.add(successClass);
    }

    void reportWriteTasksRedundant(String className) {
        writeTasksRedundant.add(className);
    }

    void reportClassNumLimitHit() {
        classNumLimitHit = true;
    }
}

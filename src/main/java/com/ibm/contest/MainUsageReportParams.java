package com.ibm.contest;

import com.ibm.contest.shared.JavaVersionHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** params for the usage report */
public class MainUsageReportParams {
    /**
     * Enforces a single instance only when assertions are enabled. Otherwise createInstance can be
     * called any number of times.
     */
    private static volatile boolean instanceCreated = false;
    
    private final Map<String, String> params = new TreeMap<String, String>();

    // names for preset params
    private static final String TABLE_PARAM_NAME = "table";
    private static final String USER_PARAM_NAME = "user";
    private static final String JAVA_VERSION_PARAM_NAME = "javaVersion";
    
    /** all the non-set-params */
    private static final Set<String> NON_SET_PARAM_NAMES = new HashSet<String>(Arrays.asList(
                    TABLE_PARAM_NAME, USER_PARAM_NAME, "operation", JAVA_VERSION_PARAM_NAME,
                    "appxClassCount",
                    "random", "noiseType", "strength", "frequency",
                    "beginAt", "haltOne", "timeoutTamper",
                    "sharedVars", "extensions", "lockHistory"));
    private static final Set<String> SET_PARAM_NAMES = new HashSet<String>(Arrays.asList("coverage",
                                                                                         "callback"));

    /** make a new report map */
    public static MainUsageReportParams createInstance() {
        assert !instanceCreated;

        instanceCreated = true;
        return new MainUsageReportParams();
    }

    /**
     * Each preset name must be in NON_SET_PARAM_NAMES or setParam's assertion fails. reset later
     * restores appxClassCount to -1.
     */
    private MainUsageReportParams() {
        setParam(TABLE_PARAM_NAME, "ConTest");
        setParam(USER_PARAM_NAME, System.getProperty("user.name"));
        setParam(JAVA_VERSION_PARAM_NAME, Integer.toString(JavaVersionHandler.versionInt));
        setParam("appxClassCount", -1 + "");
    }

    /**
     * Reset this object to its just-created state so that it can be used for a new report.
     * 
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ES_COMPARING_STRINGS_WITH_EQ", justification = "safe here")
    public void reset() {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            final String name = entry.getKey();
            // Identity comparison works because the stored keys are the constructor's constant
            // strings. TreeMap keeps the first-inserted key object, and string literals are
            // interned.
            if (name != USER_PARAM_NAME && name != JAVA_VERSION_PARAM_NAME && name != TABLE_PARAM_NAME) {
                // Values are nulled instead of removed so iteration does not throw
                // ConcurrentModificationException. The keys stay in asMap() with null values.
                // setParam treats null as unset.
                entry.setValue(null);
            }
        }
        // The loop nulled appxClassCount, so this put finds null and the assertion holds.
        setParam("appxClassCount", -1 + "");
    }

    /**
     * @throws AssertionError if not expecting param with name, or param already set
     */
    public void setParam(String name, String value) {
        assert NON_SET_PARAM_NAMES.contains(name);

        {
            final Object previous = params.put(name, value);
            // Each param may be set once between resets. A second set with a non-null previous
            // value fails the assertion.
            assert previous == null;
        }
    }

    /**
     * Add set member
     * @throws AssertionError if not expecting set with setName
     */
    public void addSetMember(String setName, String setMemberValue) {
        assert SET_PARAM_NAMES.contains(setName);

        // Set params accumulate as a comma-joined string without removing duplicates. For example,
        // "a" then "b" then "a" gives "a,b,a".
        final String existingValue = params.get(setName);

        final String newValue;
        if (existingValue == null) {
            newValue = setMemberValue;
        } else {
            newValue = new StringBuilder(existingValue).append(',').append(setMemberValue).toString();
        }
        params.put(setName, newValue);
    }

    /** Convenience method for boolean-valued params
     * @throws AssertionError if not expecting param with name, or param already set
     */
    public void setBooleanParam(String name, boolean value) {
        setParam(name, value ? "1" : "0");
    }

    /** get the report map, with read-only intent */
    public Map<String, String> asMap() {
        // Returns the live map, not a copy, with keys in sorted order.
        return params;
    }
}

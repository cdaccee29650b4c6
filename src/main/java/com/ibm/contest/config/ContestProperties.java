package com.ibm.contest.config;

import com.ibm.contest.runtimecore.udp.UdpNoiseDirection;
import com.ibm.contest.runtimecore.udp.UdpNoiseMode;

/**
 * Holds only property key names and defaults. Key texts mix camelCase and underscores, so a
 * properties file must use each text exactly as written here.
 */
public class ContestProperties {

    /** Name of the property: target class */
    public static final String P_TARGET_CLASSES = "targetClasses";

    public static final String P_EXCLUDED_CLASSES = "excludedClasses";

    public static final String P_TARGET_CLASSES_UNSPEC = "*";

    /**
     * Separates a list inside a single targetClasses value, e.g. "a.B,c.D".
     */
    public static final String P_TARGET_CLASSES_SEPARATOR = ",";

    /** Name of the property: tasks to exclude */
    public static final String P_EXCLUDE_TASKS = "excludeTasks";

    public static final String P_EXCLUDE_COVERED = "excludeCoveredTasks";

    /** Name of the property: tasks to include */
    public static final String P_INCLUDE_TASKS = "includeTasks";

    /** Name of the property: instrument only variables involved in an event. */
    public static final String P_ONLY_VARS_IN = "onlyVariablesIn";

    /** Name of the property: parent of the output directory */
    public static final String P_OUTPUT = "output";

    /**
     * Name of the property: starting directory.
     */
    public static final String P_BEGIN_AT_DIR = "beginAtDir";

    /**
     * Name of the property: starting file.
     */
    public static final String P_BEGIN_AT_FILE = "beginAtFile";

    /**
     * Name of the property: starting method.
     */
    public static final String P_BEGIN_AT_METHOD = "beginAtMethod";

    /**
     * Name of the property: "Should the input classes be saved in a directory
     * parallel to the instrumented classes before the instrumentation is
     * applied".
     */
    public static final String P_KEEP_BACKUP = "keepBackup";

    /**
     * Name of the property: "Should all of the tasks (even those created from
     * class files copied into the instrumentation directory) be saved in a task
     * file at the end of the instrumentation?
     */
    public static final String P_WRITE_ALL_TASKS = "writeAllTasks";

    /**
     * Name of the property: "Should the instrumented classes be saved in the
     * output directory?"
     */
    public static final String P_SAVE_INSTRUMENTED_CLASSES = "saveInstrumented";

    /**
     * Name of the property: "When writing a task file, should we refer to
     * constant pool entities by name instead of by index?" (name of class
     * implementing the task, name of the field, descriptor, etc.)?
     */
    public static final String P_CLASSNAME_INSTEAD_OF_FILE = "classNameInsteadOfFile";

    /**
     * Name of the property: integer between 0 and 1000 (promil), specifying the preferred
     * noise frequency.
     */
    public static final String P_NOISE_FREQ = "noiseFrequency";

    /** default value for the heuristic noise frequency index */
    public static final int P_DEFAULT_NOISE_FREQ = 70;

    /**
     * Name of the property: "Would you like to play with random heuristic
     * parameters?"
     */
    public static final String P_RANDOM_HEURISTIC = "random";

    /**
     * Name of the property: "Heuristic noise type index: switches, yields,
     * priorities and/or sleeps"
     */
    public static final String P_NOISE_TYPE = "noiseType";

    /** default noise type */
    public static final NoiseType DEFAULT_NOISE_TYPE = NoiseType.yields;

    /**
     * Name of the property: "Noise strength: how many noise making actions
     * should be launched upon one suggestion?"
     */
    public static final String P_STRENGTH = "strength";

    /** default noise strength: negative value, means relative to #threads */
    public static final int P_DEFAULT_STRENGTH = -1;

    public static final String P_HALT_ONE_THREAD = "haltOneThread";

    /** heuristics properties (noise at timeout, shared var configuration) */
    public static final String P_TIMEOUT_TAMPERING = "timeoutTampering";
    public static final String P_SHARED_VAR_NOISE = "sharedVarNoise";
    public static final String P_HOW_MANY_SHARED_VARS = "shared";

    public static enum HowManySharedVars
    {
        all, one
    }

    public static final HowManySharedVars DEFAULT_HOW_MANY_SHARED_VARS = HowManySharedVars.all;
    public static final String P_COLLECT_SHARED_VARS = "collectShared";
    public static final String P_NON_VAR_NOISE = "nonVarNoise";

    /**
     * Constant names and key texts often differ (this one is "lockStatus"), so find usages by
     * constant name, not by key text.
     */
    public static final String P_DEADLOCK_REPORTS = "lockStatus";
    public static final String P_THREAD_LOCATOR = "threadLocation";

    /** heuristics properties for the orange box heuristic */
    public static final String P_ORANGE_BOX = "orange_box";
    /**
     * The key text has no orange-box prefix, so a properties file uses it as written.
     */
    public static final String P_ORANGE_BOX_SIZE = "last_values_size";
    public static final int P_DEFAULT_ORANGE_BOX_SIZE = 2;
    public static final String P_ORANGE_BOX_FORGETTING = "forgetting_orange_box";

    /** heuristic for replaying, recording and analysing locks */
    public static final String P_REPLAY = "replay";
    public static final String P_LOCK_HISTORY = "lockHistory";

    /** reports (lock discipline, coverage) */
    public static final String P_LOCK_DISC = "lockDiscipline";

    public static final String P_METHOD_COV = "methodCoverage";
    public static final String P_BLOCK_COV = "basicBlockCoverage";
    public static final String P_SYNCH_COV = "synchronizationCoverage";
    public static final String P_PAIRS_COV = "concurrentEventPairsCoverage";
    public static final String P_SHARED_VAR_COVERAGE = "sharedVarCoverage";

    /**
     * One value holds several directories split on P_SOURCE_DIR_SEPARATOR, e.g. "src;test/src".
     */
    public static final String P_SOURCE_DIRS = "sourceDirs";

    /** separator between the source directories */
    public static final String P_SOURCE_DIR_SEPARATOR = ";";

    /**
     * Underscore-style key, unlike most keys here.
     */
    public static final String P_BUF_SIZE = "buffer_size";

    public static final int P_DEFAULT_BUF = 0;

    /** unified tasks file */
    public static final String P_UNIFIED_TASKS_FILE = "unifiedTasksFile";

    /** callback */
    public static final String P_ENABLE_KEYBOARD_CALLBACK = "enable_keyboard_callback";
    public static final String P_ENABLE_PORT_CALLBACK = "enable_port_callback";
    public static final String P_CALLBACK_PORT_NUMBER = "callback_port_number";
    public static final int P_DEFAULT_PORT = 0;

    /** <b>Datagram packet Fault Injection</b> (<b>DFI</b>) **/

    /** DFI mode property key */
    public static final String P_DFI_MODE = "datagramFaultInjectionMode";

    /** Default DFI mode */
    public static final UdpNoiseMode DEFAULT_DFI_MODE = UdpNoiseMode.conservativeRandom;

    /** DFI direction property key */
    public static final String P_DFI_DIRECTION = "datagramFaultInjectionDirection";

    /** Default DFI direction */
    public static final UdpNoiseDirection DEFAULT_DFI_DIRECTION = UdpNoiseDirection.both;

    /** DFI frequency property key */
    public static final String P_DFI_FREQUENCY = "datagramFaultInjectionFrequency";

    /** Default DFI frequency */
    public static final int DEFAULT_DFI_FREQ = 100;

    /** DFI length bound property key */
    public static final String P_DFI_LENGTH_BOUND = "datagramLengthBound";

    /** Default DFI length bound */
    public static final int DEFAULT_DFI_LENGTH_BOUND = 10000;

    /**
     * Name of the property: seed to be used. Alternative is to randomly create a
     * seed.
     */
    public static final String P_SEED = "seed";

    /**
     * Holds a key name like the P_ constants, although it lacks the prefix.
     */
    public static final String LICENSE_PATH="licensePath";
    
    /** the name of the default properties file */
    public static final String DEFAULT_FILE_NAME = "KingProperties";

    /** private constructor */
    private ContestProperties()
    {

    }
}

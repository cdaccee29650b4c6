package com.ibm.contest.instrumentation.taskwriting;

import java.io.File;

/**
 * The tasks file of a class in the tasks directory of one type. It is named after the class, and
 * after the way the class was instrumented: at class load, or statically (or by write-tasks).
 */
public class ExistingFilesForClassName {
    private static final String SUFFIX = ".tasks";
    private static final String CLASS_LOAD_SUFFIX = ".classLoad" + SUFFIX;

    /** True when the class's tasks were written while the class was instrumented at load time. */
    public final boolean isClassLoad;
    final File staticFile;
    final File classLoadFile;

    public ExistingFilesForClassName(TypeHandler type, String fqClassName) {
        staticFile = new File(type.tasksDir, fqClassName + SUFFIX);
        classLoadFile = new File(type.tasksDir, fqClassName + CLASS_LOAD_SUFFIX);
        isClassLoad = classLoadFile.isFile();
    }
}

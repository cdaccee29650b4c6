package com.ibm.contest.instrumentation.taskwriting;

import java.io.File;

/**
 * Where the tasks of one coverage type go; a null handler means the type is off.
 */
public class TypeHandler {
    final File tasksDir;
    final ActionHandler actionHandler;

    public TypeHandler(File tasksDir, ActionHandler actionHandler) {
        this.tasksDir = tasksDir;
        this.actionHandler = actionHandler;
    }
}

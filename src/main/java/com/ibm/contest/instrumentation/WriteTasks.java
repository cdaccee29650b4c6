/*
 * Command-line entry point that fixes the run state to WRITE_TASKS before anything else, then runs
 * the shared StaticAction flow, whose act step calls doAction with its final flag set to true.
 */
package com.ibm.contest.instrumentation;

import com.ibm.contest.config.State;
import com.ibm.contest.config.StateHolder;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class WriteTasks extends StaticAction {

    private WriteTasks() { }

    public static void main(String[] args) throws IOException {
        StateHolder.initEnforceFirst(State.WRITE_TASKS);
        new WriteTasks().action(args);
    }

    @Override
    void act(List<File> files, boolean subdirs, boolean zip) throws IOException {
        doAction(files, subdirs, zip, true);
    }

}

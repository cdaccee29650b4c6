package com.ibm.contest.instrumentation;

import com.ibm.contest.config.State;
import com.ibm.contest.config.StateHolder;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Static instrumentation: rewrites the classes in the given paths, keeping the originals as backups.
 */
public class Instrument extends StaticAction {

    private Instrument() { }

    public static void main(String[] args) throws IOException {
        // The state must be set before the action runs.
        StateHolder.initEnforceFirst(State.STATIC_INSTRUMENTATION);
        new Instrument().action(args);
    }

    @Override
    void act(List<File> files, boolean subdirs, boolean zip) throws IOException {
        doAction(files, subdirs, zip, false);
    }

}

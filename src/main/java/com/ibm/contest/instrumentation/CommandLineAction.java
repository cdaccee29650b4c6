package com.ibm.contest.instrumentation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A command that acts on paths: <code>[-noRecurse] [-includeJars] path...</code>.
 * Subdirectories are entered unless -noRecurse is given; archives found in directories are
 * entered only with -includeJars (archives given as paths always are).
 */
public abstract class CommandLineAction {

    void action(String[] args) throws IOException {
        boolean recurse = true;
        boolean enterArchives = false;
        List<File> paths = new ArrayList<File>();
        for (String arg : args) {
            if (arg.equals("-noRecurse") && paths.isEmpty()) {
                recurse = false;
            } else if (arg.equals("-includeJars") && paths.isEmpty()) {
                enterArchives = true;
            } else if (arg.startsWith("-")) {
                paths.clear();
                break;
            } else {
                paths.add(new File(arg));
            }
        }
        if (paths.isEmpty()) {
            System.out.println("usage: java " + getClass().getName() + " [-noRecurse] [-includeJars] path...");
            return;
        }
        act(paths, recurse, enterArchives);
    }

    /**
     * @param recurseIntoSubdirectories whether directories below the given ones are entered
     * @param enterArchivesInDirectories whether archives found in directories are entered
     */
    abstract void act(List<File> paths, boolean recurseIntoSubdirectories, boolean enterArchivesInDirectories)
    throws IOException;
}

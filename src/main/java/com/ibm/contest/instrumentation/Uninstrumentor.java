/*
 * Restores instrumented class files and archives by moving each one's backup copy, named with the
 * backup suffix, back over it through forceRename. uninstrument classifies each given path: a
 * class file is restored only when its status check reports full or partial instrumentation, an
 * archive only when it contains such content, and a directory by checking every collected .class
 * file in it one by one. A missing or unsupported path throws mid-loop, so earlier targets stay
 * restored and the usage report, sent once after the loop, is skipped.
 */
package com.ibm.contest.instrumentation;

import com.ibm.contest.UsageReportSender;
import com.ibm.contest.instrumentation.targeting.TargetPathType;
import com.ibm.contest.shared.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Uninstrumentor {

    /**
     * Combines the fully and partially instrumented flags, so a status with either bit set counts
     * as needing restoration.
     */
    private static final int INSTRUMENTED_MASK =
            InstrumentedStatusChecker.INSTRUMENTED | InstrumentedStatusChecker.PARTIALLY;

    public static void uninstrument(List<File> specifiedFiles, boolean subdirs) throws IOException {

        for (File target : specifiedFiles) {
            switch (TargetPathType.getFor(target)) {
            case CLASS:
                uninstrumentIfNecessary(target);
                break;
            case ARCHIVE:
                // An archive is checked as a whole, and if it qualifies the entire archive file is
                // replaced by its backup rather than entry by entry.
                if (InstrumentedStatusChecker.doesArchiveContain(target, INSTRUMENTED_MASK)) {
                    uninstrumentFile(target);
                }
                // if not instrumented; do nothing
                break;
            case DIRECTORY:
                Collection<File> enclosedFiles = new LinkedList<File>();
                // Gathers files with the class extension under the directory into enclosedFiles,
                // descending into subdirectories only when subdirs is true.
                FileUtilities.getFilesInDir(target, subdirs, Collections.<String>emptySet(),
                        Collections.singleton("class"), enclosedFiles);
                for (File f : enclosedFiles) {
                    uninstrumentIfNecessary(f);
                }
                break;
            case NON_EXISTING:
            case NON_TARGET:
                throw new IllegalArgumentException(target.getPath() + " does not exist or is of illegal type");
            default:
                break;
            }
        }

        UsageReportSender.sendSpecialOpReport("uninstrument");
    }
    private static void uninstrumentFile(File instrumented) throws IOException {
        File backup = new File(instrumented.getPath() + InstrumentationAction.BACKUP_SUFFIX);
        FileUtilities.forceRename(backup, instrumented);
    }

    private static void uninstrumentIfNecessary(File file) throws IOException {
        // Bitwise test against the mask, so a status of only partially instrumented still triggers
        // restoration.
        if ((InstrumentedStatusChecker.isInstrumentedClassFile(file) & INSTRUMENTED_MASK) != 0) {
            uninstrumentFile(file);
        }
    }
}

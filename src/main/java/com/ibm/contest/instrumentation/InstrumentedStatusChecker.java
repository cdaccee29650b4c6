package com.ibm.contest.instrumentation;

import com.ibm.contest.UsageReportSender;
import com.ibm.contest.VersionContainer;
import com.ibm.contest.instrumentation.targeting.TargetPathType;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.FileUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Determines whether paths (directories, archives and class files) are instrumented.
 * 
 * While traversing paths, archives and classes, the findings are collected in
 * ClassGroupStatus objects, which hold the names of the classes per instrumentation status.
 */
public class InstrumentedStatusChecker extends CommandLineAction {
    
    //The bitmasks, though only one will be present for an instrumentation status of a class
    public static final int INSTRUMENTED = 1<<0;
    public static final int UNINSTRUMENTED = 1<<1;
    public static final int PARTIALLY = 1<<2;
    public static final int UNPARSABLE = 1<<3;
    
    /**
     * Accepts exactly one status bit. A combined mask or 0 reaches the AssertionError.
     */
    private static String getDesc(int code) {
        switch (code) {
        case INSTRUMENTED : return "instrumented";
        case UNINSTRUMENTED : return "not instrumented";
        case PARTIALLY : return "could not be fully-instrumented";
        case UNPARSABLE : return "could not parse the class";
        default : throw new AssertionError();
        }
    }
    
    /**
     * The instrumentation status for a directory, archive file, or subfiles within an archive.
     */
    public static class ClassGroupStatus {
        /**
         * Each list holds the names of classes with one status. Merged groups keep duplicate
         * names, so counts are per occurrence.
         */
        public final Collection<String> instrumented = new LinkedList<String>();
        public final Collection<String> uninstrumented = new LinkedList<String>();
        public final Collection<String> partially = new LinkedList<String>();
        public final Collection<String> unparsable = new LinkedList<String>();
        public final String name;
        
        private ClassGroupStatus(String name) {
            this.name = name;
        }
        
        /**
         * The status must be a single bit constant. Anything else throws AssertionError.
         */
        void add(String className, int status) {
            switch (status) {
            case INSTRUMENTED : instrumented.add(className); break;
            case UNINSTRUMENTED : uninstrumented.add(className); break;
            case PARTIALLY : partially.add(className); break;
            case UNPARSABLE : unparsable.add(className); break;
            default : throw new AssertionError();
            }
        }
        
        /**
         * Merges only the class lists. The other group's name is dropped, so a directory shows the
         * totals of everything below it under its own name.
         */
        void add(ClassGroupStatus that) {
            this.instrumented.addAll(that.instrumented);
            this.uninstrumented.addAll(that.uninstrumented);
            this.partially.addAll(that.partially);
            this.unparsable.addAll(that.unparsable);
        }
        
        void report() {
            System.out.println(name + ':');
            System.out.println("" + instrumented.size() + " classes - " + getDesc(INSTRUMENTED));
            System.out.println("" + uninstrumented.size() + " classes - " + getDesc(UNINSTRUMENTED));
            // The partial and unparsable lines print only when nonzero, while the first two always
            // print, even as 0.
            if (partially.size() > 0) {
                System.out.println("" + partially.size() + " classes - " + getDesc(PARTIALLY));
            }
            if (unparsable.size() > 0) {
                System.out.println("" + unparsable.size() + " classes - " + getDesc(UNPARSABLE));
            }
        }
    }
    
    /**
     * Instrumentation status for a single class file.
     * The group name is the path of that class, which gives a uniform way of handling output.
     */
    public static class OneClassGroup extends ClassGroupStatus {
        public final int state;
        OneClassGroup(int state, String name) {
            super(name);
            this.state = state;
            // The class adds itself, so merging this group into a directory counts it in the right
            // list.
            add(name, state);
        }
        
        @Override
        void report() {
            System.out.println(name + " - " + getDesc(state));
        }
    }
    
    /**
     * Returns a status object based on the class files, subdirectories (if recursing)
     * and archives (if handled) within the directory.
     */
    public static ClassGroupStatus isInstrumentedDir(File dir, boolean recurse, boolean handleArchives)
    throws IOException {
        ClassGroupStatus statusFiles = new ClassGroupStatus(dir.getPath());
        final File[] paths = dir.listFiles();
        // A directory that cannot be listed counts as one unparsable item under its own path, as
        // an unreadable archive does.
        if (paths == null) {
            statusFiles.add(dir.getPath(), UNPARSABLE);
            return statusFiles;
        }
        for (final File path : paths) {
            ClassGroupStatus statusPath = null;
            switch (TargetPathType.getFor(path)) {
            case CLASS :
                int status = isInstrumentedClassFile(path);
                statusPath = new OneClassGroup(status, path.getPath());
                break;
            case DIRECTORY :
                if (recurse) statusPath = isInstrumentedDir(path, recurse, handleArchives);
                break;
            case ARCHIVE :
                if (handleArchives) statusPath = checkArchive(path);
                break;
            // Other files are skipped without affecting any count.
            case NON_TARGET : continue;
            // listFiles just returned this path, so its absence means the tree changed during
            // traversal.
            case NON_EXISTING :
                String msg = "missing path: " + path + ", directory externally modified during instrumentation?";
                throw new RuntimeException(msg);
            default : throw new AssertionError();
            }
            // A subdirectory skipped when not recursing, or an archive skipped when not handled,
            // leaves statusPath null and adds nothing.
            if (statusPath != null) statusFiles.add(statusPath);
        }
        return statusFiles;
    }
    
    /**
     * Returns whether the archive contains any class with any of the states in the mask.
     * Stops as soon as such a class is found.
     */
    public static boolean doesArchiveContain(File zip, int mask) throws IOException {
        String path = zip.getPath();
        // With no status object only the match result is computed and nothing is collected.
        return checkArchive(zip, path, null, mask);
    }
    
    /**
     * Returns a status object based on class status within the archive file
     */
    public static ClassGroupStatus checkArchive(File zip) throws IOException {
        String zipPath = zip.getPath();
        ClassGroupStatus result = new ClassGroupStatus(zipPath);
        //A mask of 0 never matches, so the whole archive is examined
        checkArchive(zip, zipPath, result, 0);
        return result;
    }
    
    /**
     * Returns true as soon as an entry's status intersects matchMask. With a mask of 0 it always
     * reads to the end and returns false. A null status means findings are not recorded.
     */
    private static boolean checkArchive(File jar, String zipPath, ClassGroupStatus status, int matchMask)
    throws IOException {
        try {
            // The ZipFile supplies entry contents and the ZipInputStream supplies the sequence of
            // entries, both over the same file.
            ZipFile zip = new ZipFile(jar);
            try {
                ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(jar)));
                try {
                    //Get each zip entry and it's instrumentation status
                    for (ZipEntry entry = null; (entry = zin.getNextEntry()) != null; ) {
                        boolean matchFound = checkEntry(status, matchMask, zip, entry, zipPath, jar.getParentFile());
                        // An early return still closes both through the finally blocks.
                        if (matchFound) return true;
                    }
                } finally {
                    zin.close();
                }
            } finally {
                zip.close();
            }
            return false;
        }
        catch (ZipException e) {
            // An archive that cannot be read as a zip counts as one unparsable item under its own
            // path. When UNPARSABLE is in the mask, this alone is a match.
            if ((matchMask & UNPARSABLE) != 0) return true;
            else if (status ==  null) return false;
            else {
                status.add(zipPath, UNPARSABLE);
                return false;
            }
        }
    }

    /**
     * Handles one archive entry: class entries are checked, nested archives are examined.
     * Returns true if a class with a status in the mask was found.
     */
    private static boolean checkEntry(final ClassGroupStatus classFiles,
    int matchMask,
    ZipFile jar,
    ZipEntry entry,
    String prefix,
    File tmpDir) throws IOException {
        String entryName = entry.getName();
        // Example: prefix "lib/a.jar" and entry "x/b.jar" give "lib/a.jar:x/b.jar". Nested levels
        // keep appending ":entry".
        String zipPath = prefix + ':' + entryName;
        BufferedInputStream bis = new BufferedInputStream(jar.getInputStream(entry));
        try {
            switch (TargetPathType.getForPathName(entryName)) {
            // A nested archive adds its classes to the same group, so the outer counts include
            // every nested level.
            case ARCHIVE : return handleArchiveEntry(classFiles, matchMask, entryName,
            bis, zipPath, tmpDir);
            case CLASS :
                int status = isInstrumentedClassStream(bis, zipPath);
                // Classes are recorded under the bare entry name. zipPath goes only to the class
                // parser.
                if (classFiles != null) classFiles.add(entryName, status);
                // With a mask of 0 this is always false.
                return (status & matchMask) != 0;
            case NON_TARGET : return false;
            // Path-name classification of an entry is expected to yield only the three types
            // above.
            default : throw new AssertionError();
            }
        } finally {
            bis.close();
        }
    }
    
    private static boolean handleArchiveEntry(ClassGroupStatus parentStatus, int matchMask,
    String entryName, InputStream bis, String zipPath, File tmpDir)
    throws IOException {
        //Copy the nested jar to a temporary file, check it, delete it
        int i = entryName.lastIndexOf('/');
        // The entry must not end in '/', so the name after the last slash is non-empty. With no
        // slash, lastIndexOf gives -1 and the whole name is used.
        assert i < (entryName.length() - 1);
        String filename = entryName.substring(i + 1);
        // Nested calls pass the temp file's parent on, so every copy lands in the directory of the
        // outermost archive.
        File f = File.createTempFile(filename, null, tmpDir);
        OutputStream os = new FileOutputStream(f);
        try {
            FileUtilities.copyStream(bis, os, 0);
        } finally {
            // The copy is closed before checkArchive reopens it as a zip.
            os.close();
        }
        // zipPath rather than the temp file name is used, so an unreadable nested archive is
        // reported as "outer:inner".
        boolean jarHasMask;
        try {
            jarHasMask = checkArchive(f, zipPath, parentStatus, matchMask);
        } finally {
            // Deleted whether or not a match was found, also when reading it throws.
            FileUtilities.attemptToDeleteFile(f);
        }
        return jarHasMask;
    }
    
    /**
     * Returns the instrumentation status of a class file.
     */
    public static int isInstrumentedClassFile(File classFile) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(classFile));
        try {
            return isInstrumentedClassStream(bis, classFile.getPath());
        } finally {
            bis.close();
        }
    }
    
    private static int isInstrumentedClassStream(InputStream cin, String classPath) {
        int status;
        try {
            status = new ClassStreamInstrumentor(cin, classPath).isInstrumented();
        } catch (ClassParseException e) {
            // A class that fails to parse is counted as UNPARSABLE instead of ending the whole
            // check.
            status = UNPARSABLE;
        }
        return status;
    }
    
    /**
     * @param path A file or directory
     * @param recurse Indicates recursion into subdirectories
     * @param includeJars Indicates whether archives found in directories are examined
     */
    public static ClassGroupStatus isPathInstrumented(File path, boolean recurse, boolean includeJars)
    throws IOException {
        ClassGroupStatus result;
        switch (TargetPathType.getFor(path)) {
        case DIRECTORY : result = isInstrumentedDir(path, recurse, includeJars); break;
        // A top-level archive is always examined, regardless of includeJars.
        case ARCHIVE : result = checkArchive(path); break;
        case CLASS : result = new OneClassGroup(isInstrumentedClassFile(path), path.getPath()); break;
        // Unlike inside a directory, a non-target path given directly is rejected rather than
        // skipped.
        case NON_TARGET : throw new UnrecognizedPathTypeException(path);
        case NON_EXISTING : throw new FileNotFoundException(path.getPath());
        default : throw new AssertionError();
        }
        return result;
    }
    
    @SuppressWarnings("serial")
    public static class UnrecognizedPathTypeException extends RuntimeException {
        public UnrecognizedPathTypeException(File path) {
            super("unrecognized path type:" + path);
        }
        
        private void reportAsContestOutput() {
            // Printed as a usage error. The outer class may call this private method because the
            // class is nested.
            VerbosePrinter.verbosePrint(getMessage(), VerbosePrinter.USER_ERROR);
        }
    }
    
    public static void main(String[] paths) throws IOException {
        (new VersionContainer()).printVersionInfo();
        new InstrumentedStatusChecker().action(paths);
    }

    @Override
    void act(List<File> targetPaths, boolean recurse, boolean includeJars) throws IOException {
        for (File targetPath: targetPaths) {
            try {
                ClassGroupStatus status = isPathInstrumented(targetPath, recurse, includeJars);
                status.report();
            } catch (UnrecognizedPathTypeException e) {
                // An unrecognized path is reported and the remaining paths are still checked. Any
                // other exception ends the loop and skips the usage report.
                e.reportAsContestOutput();
            }
        }
        UsageReportSender.sendSpecialOpReport("isInstrumented");
    }
}

/*
 * Decides which code locations are targeted and can record each targeted one in an all.tasks file.
 * createFromProps picks one of two modes: an include list, or an exclude list. The exclude list is
 * built from exclude files and, optionally, from existing coverage trace files, and the lines of
 * all files are merged into one set. With neither mode the set is null and every location is
 * targeted. reportLocationReturnIsTargeted tests a location and, if it is targeted, appends it to
 * the all-tasks writer under a lock. close, which a shutdown hook also runs, closes and drops that
 * writer.
 */
package com.ibm.contest.instrumentation.targeting;

import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.State;
import com.ibm.contest.config.StateHolder;
import com.ibm.contest.coverage.BlockCoverage;
import com.ibm.contest.coverage.CovType;
import com.ibm.contest.coverage.MethodCoverage;
import com.ibm.contest.instrumentation.taskwriting.CoverageDataWritingException;
import com.ibm.contest.runtime.TraceWriter;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TargetLocations {

  /**
   * Null means every location is targeted; otherwise whole-line location strings, included or
   * excluded according to areLocationsIncluded.
   */
  private final Set<String> includedOrExcludeLocations;
  private final boolean areLocationsIncluded;
  private BufferedWriter allTasksFile;
  
  public static final String ALL_TASKS_FILE_NAME = "all.tasks";
  
  /**
   * Guards allTasksFile, which reportLocation writes and close nulls, possibly from different
   * threads including the shutdown hook.
   */
  private final Object  allTasksFileLock = new Object(); 

  private TargetLocations(String targetClasses, String excludeClasses,
      boolean coverageInstrumentation, Set<String> includedOrExcludeLocations,
      boolean locationsIncluded, BufferedWriter allTasksFile) throws TargetSpecificationException {
    this.includedOrExcludeLocations = includedOrExcludeLocations;
    areLocationsIncluded = locationsIncluded;
    this.allTasksFile = allTasksFile;
    addAllTasksFileCloser();
  }
  
  /**
   * Closing at JVM exit flushes lines still held in the BufferedWriter; an IOException there is
   * ignored.
   */
  private void addAllTasksFileCloser() {
    if (allTasksFile != null) {
      Runtime.getRuntime().addShutdownHook(
          new Thread(){
            @Override public void run() {
              try {
                close();
              } catch (IOException ignoredAtShutdown) {
              }
            }
          });
    }
  }

  public static TargetLocations createFromProps(ContestPropertiesHolder props) throws IOException, TargetSpecificationException {
    String targetClasses = props.getStringProperty("targetClasses", "*");
    String excludeClasses = props.getStringProperty("excludedClasses", "*");
    String excludeTasks = props.getStringProperty("excludeTasks", null);
    // An empty string counts as not specified, the same as a missing property.
    boolean excludeTasksSpecified = excludeTasks != null && excludeTasks.length() > 0;
    String includeTasks = props.getStringProperty("includeTasks", null);
    boolean includeTasksSpecified = includeTasks != null && includeTasks.length() > 0;
    boolean excludeCoveredTasks = props.getBooleanProperty("excludeCoveredTasks", false);
    Set<String> includeOrExcludeLocations;
    if (!includeTasksSpecified && !excludeTasksSpecified && !excludeCoveredTasks) {
      includeOrExcludeLocations = null;
      VerbosePrinter.verbosePrint("targeting all locations in specified classes", VerbosePrinter.INFORMATORY);
    } else if (includeTasksSpecified && (excludeTasksSpecified || excludeCoveredTasks)) {
      throw new TargetSpecificationException("Both include-tasks and exclude-tasks specified");
    } else {
      // This empty list is kept only when excludeCoveredTasks alone is set; otherwise the parsed
      // file list replaces it.
      Collection<File> taskFiles = new LinkedList<File>();
      if (includeTasksSpecified) {
        assert includeTasks != null;
        taskFiles = getFilesFromFileListProp(includeTasks);
        VerbosePrinter.verbosePrint("include file[s] specified", VerbosePrinter.INFORMATORY);
      } else {
        if (excludeTasksSpecified) {
          assert excludeTasks != null;
          taskFiles = getFilesFromFileListProp(excludeTasks);
          VerbosePrinter.verbosePrint("exclude file[s] specified", VerbosePrinter.INFORMATORY);
        }
        // When set, the coverage trace files join any exclude files read just above.
        if (excludeCoveredTasks) {
          taskFiles.addAll(getCoverageFileNames());
          VerbosePrinter.verbosePrint("excluding all covered locations", VerbosePrinter.INFORMATORY);
        }
      }
      // Lines from all files go into one HashSet, so duplicates collapse and the logged count is
      // of distinct locations.
      includeOrExcludeLocations = getLinesInFiles(taskFiles);
      VerbosePrinter.verbosePrint("" + includeOrExcludeLocations.size() + " locations are "
          + (includeTasksSpecified ? "included" : "excluded"), VerbosePrinter.INFORMATORY);
    }
    
    BufferedWriter allTasksFile = getAllTasksFile(props);
    
    return
        new TargetLocations(targetClasses, excludeClasses,
          StateHolder.getState() != State.TEST_CLASS_LOAD_INSTRUMENTATION,
          includeOrExcludeLocations, includeTasksSpecified, allTasksFile);
  }

  /**
   * Paths are separated by ';', so "a.tasks;b.tasks" gives two files, each relative to the working
   * directory unless absolute.
   */
  private static Collection<File> getFilesFromFileListProp(String fileList) {
    String[] fileNames = fileList.split(";");
    Collection<File> ret = new LinkedList<File>();
    for (String fileName : fileNames) {
      ret.add(new File(fileName));
    }
    return ret;
  }
  
  private static List<File> getCoverageFileNames() throws IOException {
    List<File> ret = new ArrayList<File>();
    addTraceFilesFromCovDirTo(new MethodCoverage(), ret);
    addTraceFilesFromCovDirTo(new BlockCoverage(), ret);
    return ret; 
  }

  /**
   * A coverage type with no directory contributes nothing; a directory whose listFiles returns
   * null fails the whole setup.
   */
  private static void addTraceFilesFromCovDirTo(CovType covType, List<File> ret) throws IOException {
    File dir = covType.getDirOrNull();
    if (dir == null) return;
    File[] files = dir.listFiles(TraceWriter.TRACE_FILE_FILTER);
    if (files == null) throw new IOException("problem reading directory " + dir);
    ret.addAll(Arrays.asList(files));
  }
  
  /**
   * Returns a writer only when a contest directory exists and writeAllTasks is true; FileWriter
   * truncates any earlier all.tasks there.
   */
  private static BufferedWriter getAllTasksFile(ContestPropertiesHolder props) throws IOException {
    File coverageDir = props.getContestDirectory();
    if (coverageDir == null) {
      return null;
    }
    boolean fileDesired = props.getBooleanProperty("writeAllTasks", false);
    if (!fileDesired) {
      return null;
    }
    return new BufferedWriter(new FileWriter(new File(coverageDir, ALL_TASKS_FILE_NAME)));
  }

  private static HashSet<String> getLinesInFiles(Collection<File> files) throws IOException {
    HashSet<String> ret = new HashSet<String>();
    for (File file : files) {
      FileUtilities.readFile(file, ret);
    }
    return ret;
  }
  
  /**
   * Nulling the field makes repeated calls, such as an explicit close followed by the shutdown
   * hook, do nothing, and stops later writes.
   */
  public void close() throws IOException {
    synchronized (allTasksFileLock) {
      if (allTasksFile != null) allTasksFile.close();
      allTasksFile = null;
    }
  }

  /**
   * @param location Location about to be executed, used to determine if it should be instrumented.
   * @return whether the location is targeted
   * @throws CoverageDataWritingException if writing the location to the all-tasks file fails
   */
  public boolean reportLocationReturnIsTargeted(String location) throws CoverageDataWritingException {
    boolean locationIsTargeted = isTargeted(location);
    if (locationIsTargeted) reportLocation(location);
    return locationIsTargeted;
  }

  private boolean isTargeted(String location) {
    // ^ binds tighter than ||, so a null set short-circuits to true. With an include list,
    // contains ^ false keeps the membership result. With an exclude list, contains ^ true inverts
    // it, so a listed location is not targeted.
    return
        includedOrExcludeLocations == null                  // all locations should be targeted
        || includedOrExcludeLocations.contains(location)    // location appears in location list
        ^                                                   // XOR
        !areLocationsIncluded;                              // list holds excluded locations
  }

  /**
   * A location is written on its own line each time it is reported, so repeats are not removed;
   * write failures surface as CoverageDataWritingException.
   */
  private void reportLocation(String location) throws CoverageDataWritingException {
    synchronized (allTasksFileLock) {
       if (allTasksFile != null) {
         try {
           allTasksFile.write(location);
           allTasksFile.newLine();
         } catch (IOException e) {
           throw new CoverageDataWritingException(e);
         }
      }
    }
  }

}

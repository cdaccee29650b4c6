/*
 * Instruments class files, directories and zip or jar archives. Each result is written to a
 * temporary file beside the original, which is then renamed over it, optionally keeping a backup;
 * in task-writing-only mode no temporary file is made and nothing is replaced. The constructor
 * reads the initialised properties, builds the coverage task handlers and the target filters, and
 * ends initialisation through StateHolder.doneInit. instrumentFiles is the single entry point and
 * may run once: each path is sent by its TargetPathType to the directory, archive or class
 * handler, and the results are merged into ClassGroupResults until one reports the class number
 * limit. Nested archives are extracted to temporary files and handled recursively; getSrcDir maps
 * source file names to directories.
 */
package com.ibm.contest.instrumentation;

import com.ibm.contest.config.ClassNumLimit;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.State;
import com.ibm.contest.config.StateHolder;
import com.ibm.contest.coverage.BlockCoverage;
import com.ibm.contest.coverage.MethodCoverage;
import com.ibm.contest.coverage.SynchCoverage;
import com.ibm.contest.instrumentation.targeting.TargetClasses;
import com.ibm.contest.instrumentation.targeting.TargetLocations;
import com.ibm.contest.instrumentation.targeting.TargetPathType;
import com.ibm.contest.instrumentation.targeting.TargetVars;
import com.ibm.contest.instrumentation.taskwriting.ActionHandler;
import com.ibm.contest.instrumentation.taskwriting.ExistingFilesForClassName;
import com.ibm.contest.instrumentation.taskwriting.TypeHandler;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.Classpath;
import com.ibm.contest.shared.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The {@link InstrumentationAction} class represents an instrumentation action
 * that Contest performs. It instruments class files, taking into account
 * property user settings and for archive files (zip/jar) extracts and modifies
 * the relevant contents.
 *
 */
public class InstrumentationAction
{
  /**
   * Appended to the original name when a backup is kept, so Foo.class is moved to Foo.class_backup
   * before the instrumented copy takes its place.
   */
  static final String BACKUP_SUFFIX = "_backup";

  /**
   * Looked up by source file name in getSrcDir; null when the sourceDirs property is unset, in
   * which case getSrcDir falls back to the package-derived relative path.
   */
  private final Map<String, Set<File>> fileToDirs;

  /**
   * Forced to false in task-writing-only mode, because no original file is ever replaced there.
   */
  private final boolean keepBackup;
  final public TargetLocations targetLocations;
  final public TargetVars targetVars;

  final boolean taskWritingOnly;
  final boolean classNameInsteadOfFile; // TODO make private

  /**
   * Set only when a contest directory exists and saveInstrumented is true; null otherwise.
   */
  final public File instrumentedFilesDir;

  /**
   * Each handler is null when its coverage type yields no handler or there is no contest
   * directory; null counts as off in areAllCoverageTypesOff and as redundant in
   * isWriteTasksRedundantFor.
   */
  final TypeHandler methodTasksHandler;
  final TypeHandler blockTasksHandler;
  final TypeHandler synchTasksHandler;

  final public WarningsHandler warningsHandler;
  final ClassNumLimit classNumLimit;

  /**
   * The properties must already be initialised; StateHolder.doneInit is reached only if nothing
   * earlier throws, for example the SpecificationException from validateTaskWritingAndCoverage.
   */
  public InstrumentationAction(Classpath classpath, boolean taskWritingOnly) throws IOException, SpecificationException
  {
    this.taskWritingOnly = taskWritingOnly;
    // A null classpath leaves the loader null, and that null is passed to instrumentInto for
    // standalone class files.
    this.referredClassesLoader = classpath == null ? null : classpath.getClassLoader();
    warningsHandler = new WarningsHandler();

    final ContestPropertiesHolder props = StateHolder.getPropertiesAfterInit();
    this.keepBackup = !taskWritingOnly ? props.getBooleanProperty("keepBackup", true) : false;
    this.fileToDirs = getFileToDirs(props);

    final File contestDir = props.getContestDirectory();
    if (contestDir != null)
    {
      this.instrumentedFilesDir =
          props.getBooleanProperty("saveInstrumented", false) ? new File(contestDir, "instrumentedClasses") : null;
      final ActionHandler actionHandler = new ActionHandler(warningsHandler);
      this.methodTasksHandler =
          new MethodCoverage().getInstrumentationHandlerOrNull(props, actionHandler);
      this.blockTasksHandler =
          new BlockCoverage().getInstrumentationHandlerOrNull(props, actionHandler);
      this.synchTasksHandler =
          new SynchCoverage().getInstrumentationHandlerOrNull(props, actionHandler);

      // Runs only in this branch, so without a contest directory a task-writing-only run is not
      // rejected here even though all handlers are null.
      validateTaskWritingAndCoverage();
    }
    else
    {
      instrumentedFilesDir = null;
      methodTasksHandler = null;
      blockTasksHandler = null;
      synchTasksHandler = null;
    }

    // During test class load instrumentation a target specification is required and the core
    // classes are forbidden; in any other state no specification is needed.
    final TargetClasses.SpecificationPolicy specificationPolicy = (StateHolder.getState() == State.TEST_CLASS_LOAD_INSTRUMENTATION) ? TargetClasses.SpecificationPolicy.REQUIRE_SPECIFICATION_FORBID_CONTEST_CORE
        : TargetClasses.SpecificationPolicy.ALLOW_NO_SPECIFICATION;

    this.targetClasses = TargetClasses.createFromProps(props.getPropsHolder(), specificationPolicy, VerbosePrinter.asLogger());

    this.targetLocations = TargetLocations.createFromProps(props);
    this.targetVars = TargetVars.createFromProps(props, contestDir);

    this.classNameInsteadOfFile = props.getBooleanProperty("classNameInsteadOfFile", false);

    this.classNumLimit = StateHolder.getClassNumLimit();

    StateHolder.doneInit();
  }

  /**
   * sourceDirs is split on semicolons, so "src;test" gives two directories; their .java files are
   * mapped to the directories holding them, and unreadable subdirectories are only reported, not
   * fatal.
   */
  private static Map<String, Set<File>> getFileToDirs(ContestPropertiesHolder props) throws IOException
  {
    final String sourceDirsStr = props.getStringProperty("sourceDirs", null);
    if (sourceDirsStr != null)
    {
      final String[] sourceDirsStrArr = sourceDirsStr.split(";");
      final List<File> dirs = new LinkedList<File>();
      for (int i = 0; i < sourceDirsStrArr.length; i++)
      {
        final String dirStr = sourceDirsStrArr[i];
        dirs.add(new File(dirStr));
      }

      final LinkedList<File> unreadableDirs = new LinkedList<File>();
      final Map<String, Set<File>> fileToDirs = FileUtilities.mapFilesToDirectories(dirs, new SourceFileFilter(), unreadableDirs);
      reportUnreadableDirs(unreadableDirs);

      return fileToDirs;
    }

    return null;
  }

  // FB: Logged to verbose log anyway
  private static void reportUnreadableDirs(List<File> unreadableDirs)
  {
    // With five unreadable directories three are printed one by one, then "2 more source subdirs
    // could not be read"; with exactly three no summary line follows.
    final int MAX_TO_REPORT = 3;
    int i = 0;
    for (Iterator<File> it = unreadableDirs.iterator(); it.hasNext();)
    {
      final File unreadableDir = it.next();
      VerbosePrinter.verbosePrint("could not read source subdir " + unreadableDir, VerbosePrinter.WARNING);
      if (++i == MAX_TO_REPORT)
      {
        if (unreadableDirs.size() > MAX_TO_REPORT)
        {
          VerbosePrinter.verbosePrint(Integer.toString(unreadableDirs.size() - MAX_TO_REPORT) + " more source subdirs could not be read",
              VerbosePrinter.WARNING);
        }
        break;
      }
    }
  }

  /**
   * Accepts only names ending in ".java", compared case-sensitively.
   */
  private static class SourceFileFilter implements FileFilter
  {
    public boolean accept(File file)
    {
      return file.getName().endsWith(".java");
    }
  }

  /**
   * Throws only in task-writing-only mode with all three handlers null, since such a run would
   * write nothing at all.
   */
  private void validateTaskWritingAndCoverage() throws SpecificationException
  {
    // issue exception if write tasks-only mode for instrumented code has been
    // specified
    // and no instrumentation will occur anyway
    if (taskWritingOnly)
    {
      if (areAllCoverageTypesOff())
      {
        throw new SpecificationException("all coverage types off");
      }
    }
  }

  private boolean areAllCoverageTypesOff()
  {
    return methodTasksHandler == null && blockTasksHandler == null && synchTasksHandler == null;
  }

  /**
   * Only the target locations hold something to release.
   */
  void close() throws IOException
  {
    targetLocations.close();
  }

  private final TargetClasses targetClasses;

  private final ClassLoader referredClassesLoader;

  /**
   * The assert in instrumentFiles checks this flag, so a second call fails when assertions are
   * enabled.
   */
  private volatile boolean didInstrumentation = false;

  /**
   * resolveDir compares against this exact instance with ==, so getProbableRelativeSrcDir must
   * return this constant itself for the default package.
   */
  static final String SRC_DIR_FOR_DEFAULT_PACKAGE = ".";

  /**
   * Paths are processed in list order; after a path whose results hit the class number limit, the
   * remaining paths are neither instrumented nor reported. Warnings are gathered only after the
   * loop, so they are printed once for the whole run.
   */
  ClassGroupResults instrumentFiles(List<File> filesToInstrument, boolean report, boolean recurseFiles, boolean recurseArchives)
      throws IOException
  {
    assert !this.didInstrumentation;
    this.didInstrumentation = true;

    final ClassGroupResults results = new ClassGroupResults();
    for (Iterator<File> it = filesToInstrument.iterator(); it.hasNext();)
    {
      final File file = it.next();
      final String path = file.getPath();
      final ClassGroupResults pathInstrumentationResults = handleExplicitlyGivenPath(file, recurseFiles, recurseArchives);
      if (report)
      {
        pathInstrumentationResults.report(path, taskWritingOnly);
      }
      results.add(pathInstrumentationResults);

      if (pathInstrumentationResults.isClassNumLimitHit())
      {
        break;
      }
    }
    results.addWarningsFrom(warningsHandler);
    if (report)
    {
      results.printWarnings();
      if (results.getSuccessfuls().isEmpty())
      {
        System.out.println("Didn't instrument anything");
      }
    }
    return results;
  }

  /**
   * Paths given explicitly are handled whatever the recursion flags say, and a non-target or
   * missing path becomes a reported failure instead of being ignored as it is inside a directory.
   */
  private ClassGroupResults handleExplicitlyGivenPath(File file, boolean recurseFiles, boolean recurseArchives) throws IOException
  {
    final String path = file.getPath();
    final TargetPathType.Type fileType = TargetPathType.getFor(file);

    switch (fileType) {
      case DIRECTORY:
        return instrumentDir(file, recurseFiles, recurseArchives);
      case ARCHIVE:
        return instrumentArchive(file);
      case CLASS:
        try
        {
          return instrumentClassFile(file);
        }
        catch (InstrumentationException e)
        {
          // The failure carries only the exception's problem text, without logging the exception
          // as handlePathInDir does.
          return OneItemResults.failure(path, e.problem);
        }
      case NON_TARGET:
        return OneItemResults.failure(path, "not a class or an archive file");
      case NON_EXISTING:
        return OneItemResults.failure(path, "does not exist");
      default:
        throw new AssertionError();
    }
  }

  /**
   * listFiles returns null when the path cannot be listed, which becomes a one-item failure. Its
   * order is not guaranteed, so which classes are done before the limit depends on that order.
   */
  private ClassGroupResults instrumentDir(File file, boolean recurseFiles, boolean recurseArchives) throws IOException
  {
    final ClassGroupResults results = new ClassGroupResults();

    final File[] files = file.listFiles();
    if (files == null)
    {
      return OneItemResults.failure(file.getPath(), "could not list the directory");
    }

    for (int i = 0; i < files.length; i++)
    {
      final File subPath = files[i];
      final ClassGroupResults subPathResults = handlePathInDir(subPath, recurseFiles, recurseArchives);
      results.add(subPathResults);

      if (subPathResults.isClassNumLimitHit())
      {
        break;
      }
    }

    return results;
  }

  private ClassGroupResults handlePathInDir(File file, boolean recurseFiles, boolean recurseArchives) throws IOException
  {
    final TargetPathType.Type fileType = TargetPathType.getFor(file);

    switch (fileType) {
      case DIRECTORY:
        // Subdirectories are entered only when recurseFiles is set; archives inside directories
        // likewise depend on recurseArchives.
        return recurseFiles ? instrumentDir(file, true, recurseArchives) : OneItemResults.IGNORED;
      case ARCHIVE:
        return recurseArchives ? instrumentArchive(file) : OneItemResults.IGNORED;
      case CLASS:
        try
        {
          return instrumentClassFile(file);
        }
        catch (InstrumentationException e)
        {
          return OneItemResults.logExceptionAndReturnFailure(e, file.getPath());
        }
      case NON_TARGET:
        return OneItemResults.IGNORED;
      // A path that was listed but has since vanished aborts the whole run with an unchecked
      // exception.
      case NON_EXISTING:
        // TODO consider handling this case
        // TODO in a better way (e.g, warning)
        throw new RuntimeException("missing path: " + file + ", directory externally modified during instrumentation?");
      default:
        throw new AssertionError();
    }
  }

  /**
   * The temporary file is null in task-writing-only mode, where renameTmpToOrigAndHandleFailure
   * then reports success without touching the archive; on any exception or one-item result the
   * finally block deletes the temporary file.
   */
  private ClassGroupResults instrumentArchive(File origFile) throws IOException
  {
    final File tmpFile = getTmpTargetFor(origFile);

    boolean success = false;
    final String origFilePath = origFile.getPath();
    try
    {
      final ClassGroupResults results = instrumentArchiveInto(origFile, tmpFile, origFilePath);
      // Only a file that could not be parsed as a zip gives a one-item result: the original stays.
      if (results instanceof OneItemResults)
      {
        return results;
      }
      // From here the temporary file is left for the rename instead of being deleted; a failed
      // rename is added to the per-entry results.
      success = true;

      final OneItemResults resultOneItem = renameTmpToOrigAndHandleFailure(tmpFile, origFile);
      if (resultOneItem.isFailure)
      {
        results.add(resultOneItem);
      }

      return results;
    }
    catch (AlreadyInstrumentedException e)
    {
      // The whole archive counts as one failure, and the finally block removes the partly written
      // temporary file.
      return OneItemResults.failure(origFilePath, e.problem);
    }
    finally
    {
      if (!success)
      {
        attemptToDeleteTemp(tmpFile);
      }
    }
  }

  /**
   * The archive is opened twice: ZipInputStream walks the entries in stored order while ZipFile
   * supplies a fresh input stream for any entry, which handleEntry needs to re-read an entry. A
   * null target writes nothing, and a ZipException becomes a one-item failure whose type tells the
   * callers to keep the original.
   */
  private ClassGroupResults instrumentArchiveInto(File origFile, File tmpTarget, String fileLabel) throws IOException,
      AlreadyInstrumentedException
  {
    try
    {
      final ZipFile zipFile = new ZipFile(origFile);
      final ClassGroupResults results = new ClassGroupResults();

      try
      {
        final ZipInputStream zipIS = new ZipInputStream(new BufferedInputStream(new FileInputStream(origFile)));

        try
        {
          final ZipOutputStream zipOS =
              tmpTarget == null ? null : new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmpTarget)));

          try
          {
            // Temporary files for nested archives are created in this directory.
            final File parentDirForArchiveEntries = origFile.getParentFile();
            ZipEntry entry;
            while ((entry = zipIS.getNextEntry()) != null)
            {
              // Once the class number limit is hit, the later entries are copied unchanged.
              results.add(handleEntry(zipFile, entry, fileLabel, zipOS, parentDirForArchiveEntries));
            }
          }
          finally
          {
            if (zipOS != null)
            {
              zipOS.close();
            }
          }
        }
        finally
        {
          // TODO consider if we need fully robust exception policy here
          zipIS.close();
        }
      }
      finally
      {
        // TODO consider if we need fully robust exception policy here
        zipFile.close();
      }

      return results;
    }
    catch (ZipException e)
    {
      VerbosePrinter.log("Could not parse as a zip: " + fileLabel, e);
      return OneItemResults.failure(fileLabel, "Could not parse as a zip");
    }
  }

  /**
   * Every entry is written to the output under its name only, so instrumented classes, nested
   * archives and untouched files all keep their place. untaintedStream records whether this
   * entry's bytes were already written; otherwise the original bytes are copied.
   */
  private ClassGroupResults handleEntry(ZipFile origFile, ZipEntry origEntry, String archiveLabel, ZipOutputStream outStream,
      File parentDirForArchiveEntries) throws IOException, AlreadyInstrumentedException
  {
    final String entryName = origEntry.getName();
    final String entryLabel = archiveLabel + ':' + entryName;

    if (outStream != null)
    {
      // Must come before any write for this entry, including the writes done by instrumentInto and
      // handleArchiveEntry.
      outStream.putNextEntry(new ZipEntry(entryName));
    }
    final BufferedInputStream entryStream = new BufferedInputStream(origFile.getInputStream(origEntry));

    boolean streamHasSomeReadData = false;
    boolean untaintedStream = false;
    ClassGroupResults results;
    // Entry names only ever classify as class, archive or non-target here; any other type would be
    // an internal error.
    switch (TargetPathType.getForPathName(entryName)) {
      case CLASS:
        streamHasSomeReadData = true;
        results = handleClassArchiveEntry(entryStream, outStream, entryName, entryLabel);
        // True only on success; an excluded, redundant, limit-exceeded or failed class leaves this
        // false, so the original bytes are copied from a fresh stream.
        untaintedStream = results.getSuccessfuls().size() > 0;
        break;
      case ARCHIVE:
        results = handleArchiveEntry(entryName, entryStream, entryLabel, outStream, parentDirForArchiveEntries);
        // handleArchiveEntry writes the entry content itself, so nothing more is copied.
        untaintedStream = true;
        break;
      case NON_TARGET:
        // don't do anything with this file
        results = OneItemResults.IGNORED;
        break;
      default:
        throw new AssertionError();
    }
    if (outStream != null)
    {
      if (!untaintedStream)
      {
        // must re-get the stream in case the original one is already read
        final InputStream entryStream2 =
            streamHasSomeReadData ? new BufferedInputStream(origFile.getInputStream(origEntry)) : entryStream;
        FileUtilities.copyStream(entryStream2, outStream, 0);
      }
      outStream.flush();
    }
    return results;
  }

  /**
   * The class is parsed from the entry stream, then checked against the target classes and for
   * redundant task writing before being instrumented straight into the open zip entry. Unlike
   * instrumentClassFile, no class loader for referred classes is passed.
   */
  private OneItemResults handleClassArchiveEntry(InputStream entryStream, ZipOutputStream outStream, String entryName, String entryLabel)
      throws IOException, AlreadyInstrumentedException
  {
    try
    {
      // Construction consumes the entry stream, which is why handleEntry reopens the entry when
      // the original bytes must be copied.
      final ClassStreamInstrumentor classInstrumentor = new ClassStreamInstrumentor(entryStream, entryLabel);

      String fqClassName = classInstrumentor.getFullyQualifiedName();

      if (!targetClasses.isClassIncluded(fqClassName))
      {
        return OneItemResults.excluded(entryName);
      }

      if (isWriteTasksRedundantFor(fqClassName))
      {
        return OneItemResults.writeTasksRedundant(entryLabel);
      }

      try
      {
        classInstrumentor.instrumentInto(outStream, this, null);

        // Let's not call ZipEntry.setSize(long).
        // We don't know beforehand how the size of our instrumented class will be.
        // We don't know how it changes the size of "compressed" version.
        // We don't set CRC. It supposedly gets set automatically.
        // We don't specify what compression method to use. Let's keep the default and hope ZipOutputStream.putNextEntry()
        // calls ZipEntry.setMethod() itself, cuz we don't
        return OneItemResults.success(entryName);
      }
      catch (ClassNumLimit.ExceededException e)
      {
        // The entry is copied unchanged, as are the later ones, which hit the limit too.
        return OneItemResults.classNumLimitExceeded();
      }
      catch (ClassBytecodeSurpriseException e)
      {
        // FB: Warning gets printed out anyway.
        return OneItemResults.logExceptionAndReturnFailure(e, entryLabel);
      }
    }
    catch (ClassParseException e)
    {
      // A class that cannot be parsed is reported with the parser's problem text, and its original
      // bytes are copied by handleEntry.
      return OneItemResults.failure(entryLabel, e.problem);
    }
  }

  // TODO the way parent directory is derived and then the entry is extracted in there.
  // TODO Maybe I should not derive the name in that method but just pass the
  // TODO results of the entry.getName() from the analysing code above.
  private ClassGroupResults handleArchiveEntry(String entryName, InputStream entryStream, String entryLabel,
      OutputStream zipOS, File parentDir) throws IOException, AlreadyInstrumentedException
  {
    // For a top-level entry lastSlash is -1 and the whole name is kept; "lib/inner.jar" gives
    // "inner.jar". The name must not end in a slash.
    final int lastSlash = entryName.lastIndexOf('/');
    assert lastSlash < entryName.length() - 1;

    final String innerArchiveName = entryName.substring(lastSlash + 1);

    // The "_orig" suffix keeps the prefix at least three characters long, as File.createTempFile
    // requires.
    final File origEntryFile = File.createTempFile(innerArchiveName + "_orig", null, parentDir);
    final OutputStream fos = new FileOutputStream(origEntryFile);
    try
    {
      FileUtilities.copyStream(entryStream, fos, 0);
    }
    finally
    {
      fos.close();
    }

    // The second temporary file is needed only when output is being written.
    final File instEntryFile =
        zipOS == null ? null : File.createTempFile(innerArchiveName + "_inst", null, parentDir);
    try
    {
      // Recursion lets archives nest to any depth. The instrumented inner archive goes to a second
      // temporary file and is then copied into the outer entry; one that could not be parsed as a
      // zip (a one-item result) is copied as it was.
      final ClassGroupResults results = instrumentArchiveInto(origEntryFile, instEntryFile, entryLabel);
      if (instEntryFile != null)
      {
        final InputStream instEntryFileIS =
            new FileInputStream(results instanceof OneItemResults ? origEntryFile : instEntryFile);
        try
        {
          FileUtilities.copyStream(instEntryFileIS, zipOS, 0);
        }
        finally
        {
          // A failure to close the input stream is ignored so that it cannot mask the result or an
          // earlier exception.
          try
          {
            instEntryFileIS.close();
          }
          catch (IOException e)
          {
            // TODO consider if we need fully robust exception policy here
          }
        }
      }

      return results;
    }
    finally
    {
      // Both temporary files go, also when instrumenting the inner archive throws.
      FileUtilities.attemptToDeleteFile(origEntryFile);
      if (instEntryFile != null)
      {
        FileUtilities.attemptToDeleteFile(instEntryFile);
      }
    }
  }

  /**
   * A null file is skipped, and a failed delete becomes a warning instead of an exception.
   */
  private void attemptToDeleteTemp(File f)
  {
    if (f != null)
    {
      if (!f.delete())
      {
        warningsHandler.warn("Failed to delete temporary file", f.getPath());
      }
    }
  }

  /**
   * The class file is parsed first and closed right away, so the later name lookup and
   * instrumentation work without the stream. The instrumented bytes go to a temporary file that
   * replaces the original only after success.
   */
  private OneItemResults instrumentClassFile(File origFile) throws InstrumentationException, IOException
  {
    final String fileLabel = origFile.getPath();

    final BufferedInputStream stream = new BufferedInputStream(new FileInputStream(origFile));

    final ClassStreamInstrumentor classInstrumentor;
    try
    {
      classInstrumentor = new ClassStreamInstrumentor(stream, fileLabel);
    }
    finally
    {
      stream.close();
    }
    String fqClassName = classInstrumentor.getFullyQualifiedName();

    if (!targetClasses.isClassIncluded(fqClassName))
    {
      return OneItemResults.excluded(fileLabel);
    }

    if (isWriteTasksRedundantFor(fqClassName))
    {
      return OneItemResults.writeTasksRedundant(fileLabel);
    }

    File tmpTarget = getTmpTargetFor(origFile);

    // tmpTarget is null in task-writing-only mode, so no instrumented class is written
    final OutputStream instrOS =
        tmpTarget == null ? null : new BufferedOutputStream(new FileOutputStream(tmpTarget));

    boolean success = false;
    try
    {
      // The loader for referred classes is passed here, and any exception other than the limit
      // propagates to the caller after the finally block runs.
      classInstrumentor.instrumentInto(instrOS, this, referredClassesLoader);
      success = true;
    }
    catch (ClassNumLimit.ExceededException e)
    {
      // The finally block still closes the stream and deletes the temporary file, leaving the
      // original class file unchanged.
      return OneItemResults.classNumLimitExceeded();
    }
    finally
    {
      if (instrOS != null)
      {
        instrOS.close();
      }
      // On any failure the temporary file goes, as in instrumentArchive.
      if (!success)
      {
        attemptToDeleteTemp(tmpTarget);
      }
    }


    // With a null temporary target this reports success without touching the file.
    final OneItemResults result = renameTmpToOrigAndHandleFailure(tmpTarget, origFile);

    return result;
  }

  /**
   * The temporary file sits in the same directory as the original, so the later rename stays
   * within one directory; a bare relative name with no parent uses the working directory. The
   * original name serves as prefix and the null suffix gives ".tmp".
   */
  private File getTmpTargetFor(File origFile) throws IOException
  {
    // check if tmp file needs to be created
    if (taskWritingOnly)
    {
      return null;
    }
    File parentDir = origFile.getParentFile();
    if (parentDir == null)
    {
      parentDir = FileUtilities.CURRENT_WORKING_DIR;
    }

    File tmpFile = File.createTempFile(origFile.getName(), null, parentDir);
    return tmpFile;
  }

  /**
   * Converts a rename IOException into a one-item failure; otherwise, or when there was no
   * temporary file, reports success for the original path.
   */
  private OneItemResults renameTmpToOrigAndHandleFailure(File tmpTarget, File origFile)
  {
    if (tmpTarget != null)
    {
      try
      {
        renameTmpToOrig(tmpTarget, origFile);
      }
      catch (IOException e)
      {
        // The message names the file that could not be renamed or replaced.
        return OneItemResults.failure(origFile.getPath(), e.getMessage());
      }
    }
    return OneItemResults.success(origFile.getPath());
  }

  /**
   * The original is moved to its backup name first and the temporary file renamed onto the freed
   * name second; if the first rename throws, the second is not attempted and the original stays.
   */
  private void renameTmpToOrig(File tmpFile, File origFile) throws IOException
  {
    if (keepBackup)
    {
      final File backupFile = new File(origFile.getParentFile(), origFile.getName() + BACKUP_SUFFIX);
      FileUtilities.forceRename(origFile, backupFile);
    }

    FileUtilities.forceRename(tmpFile, origFile);
  }

  /**
   * With a single matching directory its absolute path is returned; several go to resolveDir; no
   * entry, or no map at all, gives the package-derived relative path, so com.x.Foo yields "com/x".
   */
  String getSrcDir(String sourceFileName, String fqClassName)
  {
    if (fileToDirs != null)
    {
      final Set<File> dirs = fileToDirs.get(sourceFileName);
      if (dirs != null)
      {
        if (dirs.size() == 1)
        {
          return dirs.iterator().next().getAbsolutePath();
        }

        return resolveDir(fqClassName, dirs);
      }
      else
      {
        VerbosePrinter.verbosePrint("No suitable directory location provided for " + sourceFileName,
            VerbosePrinter.USER_ERROR);
      }
    }

    return getProbableRelativeSrcDir(fqClassName);
  }

  /**
   * For com.x.Foo found in /a/com/x and /b/src it returns /a/com/x, the only directory ending in
   * "com/x"; if several match, the first in set iteration order is kept and the ambiguity
   * reported. With no match, or a default-package class, the relative path is returned.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ES_COMPARING_STRINGS_WITH_EQ", justification = "special-purpose method return value")
  private static String resolveDir(String fqClassName, Set<File> dirs)
  {
    final String probableRelativeSrcDir = getProbableRelativeSrcDir(fqClassName);
    // Identity holds only for the constant returned by getProbableRelativeSrcDir, so a package
    // that happens to equal "." never matches.
    if (probableRelativeSrcDir == SRC_DIR_FOR_DEFAULT_PACKAGE)
    {
      VerbosePrinter.verbosePrint("Couldn't resolve directory location for " + fqClassName
          + ": source name appears in multiple directories and in default packages", VerbosePrinter.USER_ERROR);
    }
    else
    {
      String probableSrcDirOrNull = null;

      for (Iterator<File> it = dirs.iterator(); it.hasNext();)
      {
        final File dir = it.next();
        final String dirAbsPath = dir.getAbsolutePath();
        if (dirAbsPath.endsWith(probableRelativeSrcDir))
        {
          if (probableSrcDirOrNull == null)
          {
            probableSrcDirOrNull = dirAbsPath;
          }
          else
          {
            VerbosePrinter.verbosePrint("couldn't resolve source directory for " + fqClassName + " ambiguity between "
                + probableSrcDirOrNull + " and " + dirAbsPath, VerbosePrinter.USER_ERROR);
          }
        }
      }

      if (probableSrcDirOrNull != null)
      {
        return probableSrcDirOrNull;
      }

      VerbosePrinter.verbosePrint("couldn't resolve source directory for " + fqClassName
          + " source appears in multiple directories and none matches package", VerbosePrinter.USER_ERROR);
    }

    return probableRelativeSrcDir;
  }

  /**
   * "com.x.Foo" becomes "com/x" with the platform separator ("com\x" on Windows), and "Foo",
   * having no dot, becomes the default-package constant.
   */
  static String getProbableRelativeSrcDir(String fqClassName)
  {
    final int lastDotIndex = fqClassName.lastIndexOf('.');
    if (lastDotIndex == -1)
    {
      return SRC_DIR_FOR_DEFAULT_PACKAGE;
    }

    return fqClassName.substring(0, lastDotIndex).replace('.', File.separatorChar);
  }

  /**
   * "com/x/Foo" becomes "com.x.Foo"; a '$' in a nested class name is left as it is.
   */
  public boolean isClassIncludedJvmFormat(String classNameJVMFormat)
  {
    final String fqClassName = classNameJVMFormat.replace('/', '.');
    return targetClasses.isClassIncluded(fqClassName);
  }

  /**
   * Synchronised so that concurrent callers still warn only once for each class name.
   */
  private final Set<String> reportedMissingClasses =
      Collections.synchronizedSet(new HashSet<String>(0));

  public void reportClassNotFound(String fqClassName)
  {
    // add returns true only the first time a name is seen, so each missing class is warned about
    // once.
    if (reportedMissingClasses.add(fqClassName))
    {
      // TODO consider if it's too verbose
      warningsHandler.warn("Class(es) required for instrumentation not found", fqClassName);
    }
  }

  /**
   * Skipping a class applies only in task-writing-only mode, and only when every coverage handler
   * either is off or already has task files that ExistingFilesForClassName marks with isClassLoad.
   */
  private boolean isWriteTasksRedundantFor(String fqClassName)
  {
    return taskWritingOnly
        && isWriteTasksRedundantFor(methodTasksHandler, fqClassName)
        && isWriteTasksRedundantFor(blockTasksHandler, fqClassName)
        && isWriteTasksRedundantFor(synchTasksHandler, fqClassName);
  }

  /**
   * A null handler counts as redundant, so a disabled coverage type never forces a class to be
   * processed.
   */
  private static boolean isWriteTasksRedundantFor(TypeHandler tasksHandler, String fqClassName)
  {
    if (tasksHandler == null)
    {
      return true;
    }

    return new ExistingFilesForClassName(tasksHandler, fqClassName).isClassLoad;
  }
}

package com.ibm.contest.config;

import com.ibm.contest.runtime.ReplayMode;
import com.ibm.contest.runtime.ReplayParams;
import com.ibm.contest.runtime.TestID;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.runtimecore.NoiseConfig;
import com.ibm.contest.runtimecore.SharedVarsHandler;
import com.ibm.contest.shared.EnhancedProperties;
import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.shared.PropertiesReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Loads ConTest properties once, in the constructor. origProps keeps the values as loaded. props
 * is the working set that replay, seeding and randomization may change or replace.
 */
public class ContestPropertiesHolder {
    private static final String JVM_ARG_PREFIX = "contest";

    /** key used to copy shared variable file for replay */
    private static final String P_SHARED_VARS_FILE_COPY = "shared_vars_file";

    /** reference to a custom random number generator */
    private static final Random rand = new Random();

   final ReplayParams replayParams;

    public final File parentDir;

    private EnhancedProperties origProps;

    public EnhancedProperties getOrigProps() {
		return origProps;
	}

	/**
	 * The private init helpers assert this flag, so they can run only inside the constructor. It
	 * is cleared once construction ends.
	 */
	private boolean atConstruction = true;

	public final boolean isRandom;

	private EnhancedProperties props;

    public EnhancedProperties getPropsHolder() {
		return props;
	}

	public ContestPropertiesHolder() throws IOException {
        final File propsFile = findPropertiesFile();

        // The file is loaded twice into separate objects, so later changes to props never show in
        // origProps.
        origProps = new EnhancedProperties(propsFile, true, JVM_ARG_PREFIX);
        props = new EnhancedProperties(propsFile, true, JVM_ARG_PREFIX);
        
        
        if (propsFile != null) {
            String plMsg = "Found properties file: " + propsFile.getAbsolutePath();
            VerbosePrinter.verbosePrint(plMsg, 0);
            // ExtensionsRegistrar looks for its listeners directory here. A null parentDir, when
            // no file was found, turns that lookup off.
            parentDir = propsFile.getAbsoluteFile().getParentFile();
        } else {
            parentDir = null;
        }
        

        // Must come before initWithProps, which branches on replayParams.mode.
        replayParams = getReplayData();
        
        isRandom = initWithProps();

        atConstruction = false;
    }

    /**
     * Looks for the properties file.
     * 
     * Checks whether the JVM property contest.preferences
     * was set to tell it where to find the properties file. If not,
     * look in the current working directory and on the classpath
     * for a KingProperties file. The alternative is to not use a
     * file at all, but pass the properties as JVM properties.
     * @return Reference to the properties file, null if none
     * found.
     */
    private static File findPropertiesFile() {
        // For example, -Dcontest.preferences=no-file skips the file lookup entirely.
        final String propFileKey = "contest.preferences";
        final String fileName = ContestProperties.DEFAULT_FILE_NAME;
        final String noFileFlag = "no-file";

        final String fromJVM = System.getProperty(propFileKey);
        if (fromJVM != null) {
            if (fromJVM.equals(noFileFlag)) {
                String plMsg = "Not looking for preference file, preferences taken from JVM properties";
                VerbosePrinter.verbosePrint(plMsg, 0);
                return null;
            }
            String plMsg = "preference file specified as JVM property: " + fromJVM;
            VerbosePrinter.verbosePrint(plMsg, 0);

            final File propertiesFile = new File(fromJVM);
            // If the given path is not a regular file, null is returned and the working directory
            // and classpath are not searched.
            if (propertiesFile.isFile()) {
                return propertiesFile;
            } else {
                VerbosePrinter.verbosePrint("specified property file not found",
                        2);
                return null;
            }
        }

        String plMsg = "properties file not specified as JVM property, looking at current working directory";
        VerbosePrinter.verbosePrint(plMsg, 0);
        File candFile = new File(fileName);
        if (candFile.isFile()) {
            return candFile;
        }

        plMsg = "properties file not found in current working directory, looking in the classpath";
        VerbosePrinter.verbosePrint(plMsg, 0);
        final String classpath = System.getProperty("java.class.path");
        final String pathSep = System.getProperty("path.separator");

        for (StringTokenizer st = new StringTokenizer(classpath, pathSep); st.hasMoreTokens();) {
            File pathRootDir = new File(st.nextToken());
            // A jar entry is replaced by its containing directory, so a file sitting next to a jar
            // is found. The first match in classpath order wins.
            if (pathRootDir.isFile()) pathRootDir = pathRootDir.getParentFile();
            candFile = new File(pathRootDir, fileName);
            if (candFile.isFile()) return candFile;
        }

        return null;
    }

    private ReplayParams getReplayData() {
        assert atConstruction;

        final String replayProp = props.getProperty(ContestProperties.P_REPLAY);
        ReplayMode replayMode;
        String runId;
        // Recording and replay happen only at test runtime. "true" records under the current run
        // ID. Any other value except "false" is taken as the run ID of an earlier recording, e.g.
        // replay=abc reads KingProperties_abc.
        if (replayProp == null || "false".equals(replayProp)
                || !StateHolder.isTestRuntime()) {
            replayMode = ReplayMode.NO_REPLAY;
            runId = null;
            VerbosePrinter.verbosePrint("Not doing replay, not recording.",
                    0);
        } else if ("true".equals(replayProp)) {
            replayMode = ReplayMode.RECORD;
            runId = TestID.getRunId();
            assert runId != null;
        } else {
            replayMode = ReplayMode.DO_REPLAY;
            runId = replayProp;
        }

        return new ReplayParams(replayMode, runId);
    }

    /**
     * Initialises stuff that depends on the properties.
     * 
     * Should only be called once.
     * @return <code>true</code> if you got random values.
     */
    private boolean initWithProps() {
        assert atConstruction;

        // On success, props is replaced by the recorded set, including its seed. If reading fails,
        // props keeps the original file's values and no new seed is drawn.
        if (replayParams.mode == ReplayMode.DO_REPLAY) {
            try {
                readReplayedProps();
            } catch (IOException ex) {
                String plMsg = "Exception taken preparing for replay (" + ex + "), not doing replay";
                VerbosePrinter.verbosePrint(plMsg, 3);
            }
        } else {
            // Any seed in the properties file is overwritten unless replaying.
            props.setProperty(ContestProperties.P_SEED, rand.nextLong());
        }

        /*
         * To be randomized, has to be test runtime, and the random switch needs
         * to be on
         */
        final boolean toRandomize = StateHolder.isTestRuntime() && getBooleanProperty(ContestProperties.P_RANDOM_HEURISTIC, true);

        // Runs before record(), so the recording holds the randomized values that a replay must
        // reproduce.
        if (toRandomize) randomize();

        if (replayParams.mode == ReplayMode.RECORD) {
            try {
                record();
            } catch (IOException ex) {
                String plMsg = "Exception taken during writing of replay file [" + ex
                        + "], replay will not be possible";
                VerbosePrinter.verbosePrint(plMsg, 3);
            }
        }

        return toRandomize;
    }

    /**
     * Gets a String property. Just like EnhancedProperties.getStringProperty
     * with the default value.
     * @param key the property key
     * @param def the value returned if the property is not found
     * @return property value, or default value if no property found.
     */
    public String getStringProperty(String key, String def) {
        return props.getStringProperty(key, def);
    }

    /**
     * Gets a boolean property. Just like EnhancedProperties but backed to using
     * the getBooleanProperty method with the default value as the default
     * value.
     * @param key the property key
     * @param def the value returned if the property is not found
     * @return boolean property value, or default value if no property found.
     */
    public boolean getBooleanProperty(String key, boolean def) {
        try {
            // A malformed value is logged and the default returned, never thrown. The int and long
            // getters below follow the same rule.
            return props.getBooleanProperty(key, def);
        } catch (PropertiesReader.BooleanFormatException ex) {
            VerbosePrinter.verbosePrint(ex.getMessage(), 2);
            return def;
        }
    }

    /**
     * Gets an int property. Just like EnhancedProperties but backed to using
     * the getIntProperty method with the default value as the default value.
     * @param key the property key
     * @param def the value returned if the property is not found
     * @return integer property value, or default value if no property found.
     */
    public int getIntProperty(String key, int def) {
        try {
            return props.getIntProperty(key, def);
        } catch (NumberFormatException ex) {
            VerbosePrinter.verbosePrint(ex.getMessage(), 2);
            return def;
        }
    }

    /**
     * Gets a long property. Just like EnhancedProperties but backed to using
     * the getLongProperty method with the default value as the default value.
     * @param key the property key
     * @param def the value returned if the property is not found
     * @return long property value, or default value if no property found.
     */
    public long getLongProperty(String key, long def) {
        try {
            return props.getLongProperty(key, def);
        } catch (NumberFormatException ex) {
            VerbosePrinter.verbosePrint(ex.getMessage(), 2);
            return def;
        }
    }

    public <T extends Enum<T>> T getEnumProperty(String key, Class<T> c, T def) {
        try {
            // A missing key silently yields def. An unknown enum name is logged first.
            return getPropsHolder().getEnumProperty(key, c);
        } catch (PropertiesReader.MissingPropertyException ex) {
            return def;
        } catch (PropertiesReader.IllegalEnumValueException ex) {
            VerbosePrinter.verbosePrint(ex.getMessage(), 2);
            return def;
        }
    }
    
    /** This output directory. */
    private File outputDirectory = null;

    private boolean printingToFileStarted = false;
    
    /** This constant value, of type File, used to represent a failure to get the 
     * output directory. It should be treated as null by getContestDirectory. */
    private static final File OUTPUT_DIR_FAILURE = new File("");
    
    

    /**
     * Gets this ConTest output directory. Tries to construct it if necessary,
     * and report problems to the user.
     * @return this ConTest output directory, or null if it could not be
     * created.
     */
    public File getContestDirectory() {
        // Computed only once. The failure sentinel is compared by identity, so a failed creation
        // is remembered and later calls return null without retrying.
        if (outputDirectory == null) {
            outputDirectory = getOutputDir();
        }
        if (outputDirectory == OUTPUT_DIR_FAILURE) return null;
        // The log file is not started while this holder is built (replay asks for the directory
        // then): its writer asks StateHolder for the properties, which are not assigned yet.
        if (!atConstruction && !printingToFileStarted) {
            printingToFileStarted = true;
            VerbosePrinter.canStartPrintingToFile();
        }
        return outputDirectory;
    }
    
    /** Subdirectory name for output files. Should follow Java class
     * naming conventions. */
    private static final String OUTPUT_DIR_NAME = "com_ibm_contest";

    /**
     * Gets this ConTest output directory. Constructs it if necessary.
     * @return this ConTest output directory if everything went without
     *         problems, {@link #OUTPUT_DIR_FAILURE}(of type File. Should be
     *         treated as null) otherwise.
     */
    private File getOutputDir() {
        final File parentDir = getOutputDirParent();
        // For example, output=/tmp/run gives /tmp/run/com_ibm_contest.
        final File wannabe = new File(parentDir, OUTPUT_DIR_NAME);
        return createDirIfNeeded(wannabe, getDirRepresentationForMessages(wannabe)) ? wannabe : OUTPUT_DIR_FAILURE;
    }

    /**
     * Gets the parent directory for the ConTest output directory.
     * @return the parent of the output directory, as specified in the properties,
     * or the current working directory if no output dir property is found.
     */
    private File getOutputDirParent() {
        String outputDirPropValue = props.getStringProperty(ContestProperties.P_OUTPUT, null);
        if (outputDirPropValue != null) {
            return new File(outputDirPropValue);
        }

        VerbosePrinter.verbosePrint("No output directory specified. Default is used.",
                0);
        return FileUtilities.CURRENT_WORKING_DIR;
    }

    /**
     * Gets a version of this directory name more appropriate as a message in the
     * console. The canonical path is used whenever possible, if something goes wrong
     * the absolute path is used.
     * @param f the directory.
     * @return as above.
     */
    private String getDirRepresentationForMessages(File f) {
        String fName;
        try {
            fName = f.getCanonicalPath();
        } catch (IOException ex) {
            fName = f.getAbsolutePath();
        }

        return "ConTest output directory: [" + fName + ']';
    }

    /**
     * Attempts to create (if necessary) the specified directory, and reports
     * problems to the user. If a directory with this name exists, no attempt
     * will be made to create it.
     * @param f A File descriptor for the directory to be created.
     * @param description the description to be used to report the
     * result of the construction attempt to the user, e.g. if the
     * file descriptor was constructed with f, the description could
     * be the result of getDirRepresentationForMessages(f)
     * @return true if the directory exists after this method returns,
     * false if it doesn't.
     * 
     */
    private boolean createDirIfNeeded(File f, String description) {
        // mkdirs also returns false when the directory already exists, so isDirectory is checked
        // next.
        if (f.mkdirs()) {
            String plMsg = "created " + description;
            VerbosePrinter.verbosePrint(plMsg, 0);
            return true;
        } else if (f.isDirectory()) {
            String plMsg = "Using existing " + description;
            VerbosePrinter.verbosePrint(plMsg, 0);
            return true;
        } else {
            String reason = f.exists() ? "already exists as a file" : "unknown reason";
            String plMsg = String.format("Could not create %s, %s", description, reason);
            VerbosePrinter.verbosePrint(plMsg, 3);
            return false;
        }
    }

    /**
     * Reads the recorded properties for replay. Also copies the recorded
     * shared vars file, if specified, to the output directory.
     * @throws IOException upon IO error
     */
    private void readReplayedProps() throws IOException {
        assert atConstruction;

        final File fileToBeCopied = getReplayFilePath();
        String plMsg = "reading properties from file: " + fileToBeCopied.getAbsolutePath();
        VerbosePrinter.verbosePrint(plMsg, 0);
        EnhancedProperties newprops = new EnhancedProperties(fileToBeCopied, true, JVM_ARG_PREFIX);

        final String sharedVarsFileLoc = newprops.getProperty(P_SHARED_VARS_FILE_COPY);
        if (sharedVarsFileLoc != null) {
            // The location is the file URL written by record(), converted back to a path.
            URL url = new URL(sharedVarsFileLoc);
            File sharedVarsFileCopyOf = new File(URI.create(url.toString()));
            // Copied under the same name record() looks for, so a replayed run can itself be
            // recorded.
            File sharedVarsFile = new File(getContestDirectory(), "sharedVars.txt");
            FileUtilities.copyFile(sharedVarsFileCopyOf, sharedVarsFile);
            plMsg = "shared vars file copied from: " + sharedVarsFileCopyOf.getAbsolutePath();
            VerbosePrinter.verbosePrint(plMsg, 0);
        } else VerbosePrinter.verbosePrint("shared vars file not specified for replay", 0);

        // Replaced only after the copy succeeds. An IOException above leaves props unchanged.
        props = newprops;
    }

    /**
     * Randomizes the heuristic properties.
     */
    private void randomize() {
        assert atConstruction;

        String randomizationDone = "setting heuristic properties randomly";

        VerbosePrinter.verbosePrint(randomizationDone, 0);

        props.setProperty(ContestProperties.P_TIMEOUT_TAMPERING, rand.nextBoolean());
        SharedVarsHandler.randomizeProperties(props, rand);
        NoiseConfig.randomizeProperties(this, rand);
    }

    /**
     * Gets the location of the file where to save (when recording) or
     * find the properties (if replaying obviously).
     * @return the file path
     */
    private File getReplayFilePath() {
        // For example, run ID "42" gives com_ibm_contest/KingProperties_42. If the output
        // directory is null, the file name resolves against the working directory.
        return new File(getContestDirectory(), "KingProperties_" + replayParams.runId);
    }

    /**
     * Stores the properties in replay format to a file, together with a copy
     * of the shared vars file if one exists.
     * @throws IOException
     */
    private void record() throws IOException {
        assert atConstruction;

        // Works on a copy, so forcing replay and random to false does not affect this run.
        final Properties propsToRecord = props.getPropsCopy();

        // do not replay nor randomize on replays
        propsToRecord.setProperty(ContestProperties.P_REPLAY, "false");
        propsToRecord.setProperty(ContestProperties.P_RANDOM_HEURISTIC, "false");

        final File outDir = getContestDirectory();
        File sharedVarsFile = new File(outDir, "sharedVars.txt");

        if (sharedVarsFile.isFile()) {
            File copyFile = new File(outDir, "sharedVars.txt_" + replayParams.runId);
            FileUtilities.copyFile(sharedVarsFile, copyFile);
            String plMsg = "shared vars file copied to: " + copyFile.getAbsolutePath();
            VerbosePrinter.verbosePrint(plMsg, 0);
            // Stored as a file URL, which readReplayedProps reads back.
            propsToRecord.setProperty(P_SHARED_VARS_FILE_COPY, copyFile.toURI().toURL().toString());
        } else VerbosePrinter.verbosePrint("shared vars file not found for copying", 0);

        File propertiesFile = getReplayFilePath();
        BufferedOutputStream store_out = new BufferedOutputStream(new FileOutputStream(propertiesFile));
        try {
            propsToRecord.store(store_out, "ConTest properties written for run ID " + TestID.getRunId());
        } finally {
            store_out.close();
        }
        VerbosePrinter.verbosePrint("properties recorded to " + propertiesFile, 0);
    }
}

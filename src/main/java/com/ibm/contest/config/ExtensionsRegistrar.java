package com.ibm.contest.config;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.runtime.ReplayParams;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.Classpath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Class used to register the listener extensions with ConTest. We use reflection
 * to allow dynamic instantiation. The xml registry files are parsed here, and
 * each of them may specify its own tool classpath.
 */
public class ExtensionsRegistrar {

    /**
     * The directory name searched next to the properties file.
     */
    public static final String REGISTERY_DIR_NAME = "listeners";

    /**
     * Exception used to denote problems with any of the extension registration
     * files
     */
    private static class ExtensionRegistryException extends Exception {
        /** Constructor giving an existing exception cause and a file. */
        ExtensionRegistryException(Exception e, File f) {
            super("problem in registry file " + f, e);
        }

        /**
         * Constructor giving an existing exception cause and a problem
         * description
         */
        ExtensionRegistryException(Exception e, String d) {
            super(d, e);
        }

        ExtensionRegistryException(String message) {
            super("problem in registry file " + message);
        }
    }

    private static class ExtensionClassRegistrationException extends
            ExtensionRegistryException {
        ExtensionClassRegistrationException(Exception e, String className) {
            super(e, "problem registering extension class " + className);
        }

        ExtensionClassRegistrationException(String problem, String className) {
            super("problem registering extension class " + className + ": "
                    + problem);
        }

        public ExtensionClassRegistrationException(String msg) {
            super(msg);
        }
    }

    /**
     * Registers all extensions found in the listeners directory next to the
     * properties file. Problems in a registry file are reported, and the rest
     * of that file's listeners are skipped.
     * @param params the usage report parameters, where the names of the
     * registered classes are set (not set if no extensions were registered).
     * @throws IOException if the extension directory could be found but not
     * read.
     */
    static void register(MainUsageReportParams params) throws IOException {
        final ContestPropertiesHolder propsHolder = StateHolder.getPropertiesAfterInit();
        final File confDir = propsHolder.parentDir;
        // Without a properties file there is no directory to search.
        if (confDir == null) {
            VerbosePrinter.verbosePrint("not looking for extensions", 0);
            return;
        }

        final File extensionDir = new File(confDir, REGISTERY_DIR_NAME);
        if (!extensionDir.isDirectory()) {
            VerbosePrinter.verbosePrint(REGISTERY_DIR_NAME + " directory not found",
                    0);
            return;
        }

        // Only .xml files are read. File.listFiles gives no ordering guarantee, so the order of
        // registration across files is unspecified.
        final File[] regFiles = extensionDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });

        // listFiles returns null when the directory cannot be read.
        if (regFiles == null) throw new IOException(
                "listener registry directory found but could not be read");
        int noFiles = regFiles.length;
        String plMsg = "Found " + noFiles + " listener registry files";
        VerbosePrinter.verbosePrint(plMsg, 0);

        StringBuilder instances = new StringBuilder();
        final ReplayParams replayParams = StateHolder.getPropertiesAfterInit().replayParams;

        for (int i = 0; i < noFiles; ++i) {
            try {
                registerFile(regFiles[i], replayParams, instances);
            } catch (ExtensionRegistryException ex) {                
                VerbosePrinter.printStackTrace(
                        "problem in extension registry:", ex, 4);
            }
        }
        // Drops the trailing comma, e.g. "a.X,b.Y," becomes "a.X,b.Y". Nothing is set when no
        // class registered.
        if (instances.length() >= 1) {
            instances.deleteCharAt(instances.length() - 1);
            params.setParam("extensions", instances.toString());
        }
    }

    /**
     * Each registry file gets its own class loader built from its own classpath.
     */
    private static void registerFile(File f,
            ReplayParams replayParams,
            StringBuilder instances) throws IOException,
            ExtensionRegistryException {
        ListenersDom listenersDom;
        try {
            listenersDom = new ListenersDom(f);
        } catch (ParserConfigurationException ex) {
            throw new ExtensionRegistryException(ex, f);
        } catch (SAXException ex) {
            throw new ExtensionRegistryException(ex, f);
        }

        final Classpath classpath = new Classpath();
        /*
         * allow location of support files (like cfg and dtd file) within
         * registryDir
         */
        final File shouldBeRegistryDir = f.getParentFile();
        // The registry directory is always on the tool classpath, even when the file names no
        // classpath.
        classpath.addElement(shouldBeRegistryDir);
        final String inRegFileClasspath = listenersDom.getClasspath();
        if (inRegFileClasspath != null) {
            try {
                classpath.add(new Classpath(inRegFileClasspath,
                        shouldBeRegistryDir));
            } catch (FileNotFoundException ex) {
                ExtensionRegistryException eRegEx = new ExtensionRegistryException(
                        ex, "could not find an element of classpath: "
                                + inRegFileClasspath);
                // Wrapped twice so the message names both the classpath and the registry file.
                throw new ExtensionRegistryException(eRegEx, f);
            }
        }
        final ClassLoader toolClassLoader = classpath.getClassLoader();

        // The first failing listener aborts the rest of the file. Listeners registered before it
        // stay registered.
        for (HashMap<String, String> h : listenersDom.getListenersList()) {
            try {
                registerListenerClass(h, toolClassLoader, replayParams,
                        instances);
            } catch (ExtensionRegistryException ex) {
                throw new ExtensionRegistryException(ex, f);
            }
        }
    }

    private static void registerListenerClass(
            Map<String, String> classProperties,
            ClassLoader cl,
            ReplayParams replayParams,
            StringBuilder instances) throws ExtensionRegistryException {
        // "class" is required. "deferrable" defaults to true, and "typeCount" is checked only when
        // present.
        final String className = classProperties.get(ListenersDom.ATT_CLASS);
        if (className == null) throw new ExtensionRegistryException(
                "missing property: class");
        final Object instance = getNewInstance(className, cl, replayParams);

        int listenerTypeCount;
        try {
            // The instance is registered before its type count is checked. A mismatch throws after
            // registration and skips the append below.
            listenerTypeCount = Registrar.addAsAllImplementedTypes(instance,
                    isDeferrable(classProperties));
            verifyTypeCount(classProperties, listenerTypeCount);
        } catch (ExtensionRegistryException ex) {
            throw new ExtensionRegistryException(ex, "class: " + className);
        }

        String plMsg = "Registered extension class " + className + " as "
                + listenerTypeCount + " listener types";
        VerbosePrinter.verbosePrint(plMsg, 0);

        instances.append(className).append(',');
    }

    /**
     * Returns the listener deferrable flag, or its default value true if not
     * specified
     * @param classProperties the properties of the newly created class
     * (from the registration file)
     * @return As specified above
     */
    private static boolean isDeferrable(Map<String, String> classProperties)
    throws ExtensionClassRegistrationException {
        final String rawValue = classProperties.get(ListenersDom.ATT_DEFERRABLE);
        if (rawValue == null) return true;

        // Case-insensitive, so "TRUE" is accepted. Any other text, such as "yes", is rejected.
        if ("true".equalsIgnoreCase(rawValue)) return true;
        if ("false".equalsIgnoreCase(rawValue)) return false;
        throw new ExtensionClassRegistrationException("wrong deferrable value: "
                + rawValue);
    }

    /**
     * Verifies the number of listener types that this instance implements,
     * based on the properties obtained from the registration file
     * @param classProperties the properties of the newly created class
     * (from the registration file)
     * @param listenerTypeCount the number of listener types in the newly
     * created class
     * @throws ExtensionClassRegistrationException when necessary.
     */
    private static void verifyTypeCount(Map<String, String> classProperties,
            int listenerTypeCount) throws ExtensionClassRegistrationException {
        final String rawValue = classProperties.get(ListenersDom.ATT_TYPECOUNT);
        if (rawValue == null) return;

        int expected;
        try {
            // A non-numeric value such as "abc" is reported as a registration problem.
            expected = Integer.parseInt(rawValue);
        } catch (NumberFormatException ex) {
            throw new ExtensionClassRegistrationException(
                    "wrong type count value: " + rawValue);
        }

        if (expected != listenerTypeCount) throw new ExtensionClassRegistrationException(
                "detected number of listener types: " + listenerTypeCount
                        + " doesn't match expected: " + expected);
    }

    /** array used as the constructor type when calling getConstructor(). */
    private static final Class<?>[] NO_ARG_CONSTRUCTOR_TYPES = new Class<?>[]{};

    private static final Object[] NO_ARG_CONSTRUCTOR_ARGS = new Object[]{};

    /** array used as the constructor type when calling getConstructor(). */
    private static final Class<?>[] REPLAY_CONSTRUCTOR_TYPES = new Class<?>[]{ReplayParams.class};

    private static Object getNewInstance(String className,
            ClassLoader cl,
            ReplayParams replayParams) throws ExtensionClassRegistrationException {
        Class<?> c;
        try {
            // Initializes the class, so its static initializers run during registration.
            c = Class.forName(className, true, cl);
        } catch (ClassNotFoundException ex) {
            throw new ExtensionClassRegistrationException(ex, className);
        }

        Constructor<?> constructor;
        Object[] constArgs;

        // try to get a constructor that requires the ReplayParams
        // if that fails use the constructor with no args instead
        boolean takesReplayParams = false;
        try {
            // A public constructor taking ReplayParams is preferred. Only when none exists is a
            // public no-argument one used.
            constructor = c.getConstructor(REPLAY_CONSTRUCTOR_TYPES);
            takesReplayParams = true;
        } catch (NoSuchMethodException ex) {
            try {
                constructor = c.getConstructor(NO_ARG_CONSTRUCTOR_TYPES);
            } catch (NoSuchMethodException ex2) {
                throw new ExtensionClassRegistrationException(
                        "No suitable constructor found for class", className);
            }
        }

        // prepare args based on the ctor found
        constArgs = takesReplayParams ? (new Object[]{replayParams}) : NO_ARG_CONSTRUCTOR_ARGS;

        // instantiate class with prepared args
        try {
            return constructor.newInstance(constArgs);
        } catch (InstantiationException ex) {
            throw new ExtensionClassRegistrationException(ex, className);
        } catch (IllegalAccessException ex) {
            throw new ExtensionClassRegistrationException(ex, className);
        } catch (InvocationTargetException ex) {
            // Exceptions thrown by the extension's constructor end up here, wrapped with the class
            // name.
            throw new ExtensionClassRegistrationException(ex, className);
        }
    }
}

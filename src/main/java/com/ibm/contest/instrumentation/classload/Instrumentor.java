/*
 * Class-load-time transformer that JavaAgent registers with the JVM. For each class it skips
 * shadow-loader definitions and untargeted names, runs ClassStreamInstrumentor on the bytes,
 * optionally dumps the result into a directory and returns the new bytecode. Expected
 * instrumentation failures return null so the class loads unchanged, while I/O failures, an
 * exceeded class limit, and unexpected runtime exceptions or errors also unregister the
 * transformer through JavaAgent. Per original loader, a cached shadow loader defines separate
 * copies of classes from that loader's resources and is passed to the instrumentation step.
 */
package com.ibm.contest.instrumentation.classload;

import com.ibm.contest.config.ClassNumLimit;
import com.ibm.contest.config.State;
import com.ibm.contest.config.StateHolder;
import com.ibm.contest.instrumentation.AlreadyInstrumentedException;
import com.ibm.contest.instrumentation.ClassBytecodeSurpriseException;
import com.ibm.contest.instrumentation.ClassParseException;
import com.ibm.contest.instrumentation.ClassStreamInstrumentor;
import com.ibm.contest.instrumentation.InstrumentationAction;
import com.ibm.contest.instrumentation.SpecificationException;
import com.ibm.contest.instrumentation.targeting.TargetSpecificationException;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.utils.WeakIdentityHashMap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.Map;

class Instrumentor implements ClassFileTransformer {

    private InstrumentationAction instAction; // class loader instrument action
    private final File instrumentedFilesDir;
    /**
     * Checked only by the assert in the constructor, so a second construction is stopped only when
     * assertions are enabled.
     */
    private static boolean instanceCreated = false;

    private Instrumentor() throws IOException, SpecificationException {
        assert !instanceCreated;
        StateHolder.initEnforceFirst(State.TEST_CLASS_LOAD_INSTRUMENTATION);
        instAction = new InstrumentationAction(null, false);
        // When the dump directory cannot be created the field stays null, which makes
        // writeInstrumentedFile skip dumping entirely.
        if (mkdirIfNotNullAndNotExisting(instAction)) {
            instrumentedFilesDir = instAction.instrumentedFilesDir;
        }
        else {
            instrumentedFilesDir = null;
        }
        VerbosePrinter.log("instrumentor created");
        instanceCreated = true;
    }

    /**
     * Any exception during construction is reported and yields null, with specification errors
     * shown as user errors and everything else as system errors; JavaAgent then registers no
     * transformer.
     */
    static Instrumentor getInstrumentor_nullIfFailed() {
        try {
            return new Instrumentor();
        }
        catch (TargetSpecificationException e) {
            VerbosePrinter.printStackTrace("aborting ConTest due to target specification error:", e,
                    VerbosePrinter.USER_ERROR);
        }
        catch (Exception e) {
            VerbosePrinter.printStackTrace("aborting ConTest due to:", e, VerbosePrinter.SYSTEM_ERROR);
        }
        return null;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws IllegalClassFormatException {
        try {
            return instrumentIfNeededOrReturnNull(loader, className, classfileBuffer);
        }
        catch (RuntimeException e) {
            // The transformer is unregistered before rethrowing, so no later class passes through
            // it.
            VerbosePrinter.printStackTrace(String.format("while instrumenting %s threw an exception:", className), e,
                    VerbosePrinter.SYSTEM_ERROR);
            JavaAgent.removeContestInstrumentor();
            throw e;
        }
        catch (Error e) {
            // Errors go straight to standard error as well as to the log before the transformer is
            // removed and the error rethrown.
            System.err.println("!!! error thrown while instrumenting " + className);
            e.printStackTrace();
            VerbosePrinter.log("instrumentation threw an error: ", e);
            JavaAgent.removeContestInstrumentor();
            throw e;
        }
    }

    /**
     * @param loader current loader
     * @param className
     * @param classBytes
     * @return null if not instrumenting this class (printing reason or warning), else new class bytecodes
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("PZLA_PREFER_ZERO_LENGTH_ARRAYS")
    private byte[] instrumentIfNeededOrReturnNull(ClassLoader loader, String className, byte[] classBytes) {
        // Returning null tells the JVM to keep the original bytes. Classes that a shadow loader
        // defines for the instrumentor's own look-ups are never run, so they are left alone.
        if (loader instanceof ShadowClassLoader) {
            return null;
        }
        // className arrives in JVM internal form with slashes, for example java/lang/String, hence
        // the JVM-format inclusion check.
        if (!instAction.isClassIncludedJvmFormat(className)) {
            VerbosePrinter.log(String.format("class %s not targeted", className));
            return null;
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(classBytes);
        // Initial capacity is twice the input size, for example 4000 bytes for a 2000-byte class;
        // the buffer still grows if instrumentation output is larger.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(classBytes.length * 2);
        try {
            return instrument(loader, className, inputStream, outputStream);
        }
        catch (AlreadyInstrumentedException e) {
            VerbosePrinter.verbosePrint("Class is already instrumented, ignored: " + className, VerbosePrinter.WARNING);
        }
        catch (ClassBytecodeSurpriseException e) {
            VerbosePrinter.printStackTrace("bytecode surprise", e, VerbosePrinter.CONTEST_ERROR);
        }
        catch (ClassParseException e) {
            VerbosePrinter.verbosePrint("ConTest could not parse class: " + className, VerbosePrinter.CONTEST_ERROR);
        }
        catch (IOException e) {
            VerbosePrinter.printStackTrace("aborting ConTest due to:", e, VerbosePrinter.SYSTEM_ERROR);
            JavaAgent.removeContestInstrumentor();
        }
        catch (ClassNumLimit.ExceededException e) {
            // assume this case is already reported and explained
            JavaAgent.removeContestInstrumentor();
        }
        return null;
    }

    private byte[] instrument(ClassLoader loader, String className, ByteArrayInputStream inputStream, ByteArrayOutputStream outputStream)
            throws ClassParseException, AlreadyInstrumentedException, IOException, ClassNumLimit.ExceededException, ClassBytecodeSurpriseException {
        // The source string labels this class in messages, and the shadow loader belongs to the
        // same loader that is defining the class.
        new ClassStreamInstrumentor(inputStream, getClassSource(className, loader))
            .instrumentInto(outputStream, instAction, getShadowClassLoaderFor(loader));
        byte[] bytes = outputStream.toByteArray();
        // The dump happens before the bytes are returned; a failed write only warns and does not
        // change the result.
        writeInstrumentedFile(bytes, className);
        VerbosePrinter.log(String.format("class %s instrumented, new size: %d bytes", className, bytes.length));
        return bytes;
    }

    static String getClassSource(String className, ClassLoader loader) {
        // For example, class a/B loaded by the bootstrap loader gives "a/B from loader null",
        // because a null loader formats as null.
        return String.format("%s from loader %s", className, loader);
    }

    private static boolean mkdirIfNotNullAndNotExisting(InstrumentationAction action) {
        File instrumentedFilesDir = action.instrumentedFilesDir;
        // Creation is attempted only when a directory is configured and not already present; false
        // comes only from a failed mkdirs, and the reason distinguishes an existing non-directory
        // file.
        if (instrumentedFilesDir != null && !instrumentedFilesDir.isDirectory() && !instrumentedFilesDir.mkdirs()) {
            String reason = instrumentedFilesDir.exists() ? "exists but is not a directory" : "unkonwn reason";
            action.warningsHandler.warn("Could not create " + instrumentedFilesDir + ": " + reason, "");
            return false;
        }
        return true;
    }

    private void writeInstrumentedFile(byte[] classBytes, String className) {
        if (instrumentedFilesDir != null) {
            // Flattens the package path into one file name, so com/x/Foo is written as
            // com_x_Foo.class directly in the dump directory.
            String fileName = className.replace('/', '_') + ".class";
            File file = new File(instrumentedFilesDir, fileName);
            try {
                // The stream is closed in finally even if the write fails; the IOException is then
                // turned into a warning.
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    out.write(classBytes);
                }
                finally {
                    out.close();
                }
            }
            catch (IOException e) {
                instAction.warningsHandler.warn("Failed to write instrumented class to file", e);
            }
        }
    }

    /**
     * should give the same answers as orig classloader, in particular:
     *  - don't examine parent loaders
     *  - don't find proxy stubs
     */
    private static class ShadowClassLoader extends ClassLoader {
        /**
         * The loader whose answers are reproduced; null stands for the bootstrap loader.
         */
        final ClassLoader orig;

        ShadowClassLoader(ClassLoader orig) {
            // Making orig the parent lets super.loadClass delegate to it when orig is null, that
            // is, to the bootstrap loader.
            super(orig);
            this.orig = orig;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Reuses a class this shadow loader already defined, since defining the same name
            // twice in one loader throws LinkageError.
            Class clazz = findLoadedClass(name);
            if (clazz == null) {
                // java.* classes cannot be defined by a custom loader, so they are taken from
                // orig, or from the bootstrap path when orig is null.
                if (name.startsWith("java.")) {
                    if (orig == null) {
                        clazz = super.loadClass(name, false);
                    }
                    else {
                        clazz = orig.loadClass(name);
                    }
                }
                else {
                    // Every other class is defined anew from orig's resource bytes, so the shadow
                    // copy is distinct from the class orig itself loaded.
                    InputStream in = findClassCodeByOrig(name);
                    byte[] bytes;
                    try {
                        bytes = FileUtilities.inputStreamToByteArray(in);
                    }
                    catch (IOException e) {
                        throw new ClassNotFoundException("couldn't load " + name, e);
                    }
                    clazz = defineClass(name, bytes, 0, bytes.length);
                }
            }
            // resolve is honored for both the delegated and the locally defined paths.
            if (resolve) {
                resolveClass(clazz);
            }
            return clazz;
        }

        private InputStream findClassCodeByOrig(String name) throws ClassNotFoundException {
            // Converts the binary name to a resource path, for example com.x.Foo to
            // com/x/Foo.class.
            String resourceName = name.replace('.', '/') + ".class";
            InputStream in = orig == null ? super.getResourceAsStream(resourceName) : orig.getResourceAsStream(resourceName);
            // A missing resource is reported as ClassNotFoundException, matching the loadClass
            // contract.
            if (in == null) {
                throw new ClassNotFoundException("couldn't find " + resourceName);
            }
            return in;
        }
    }

    /**
     * One shadow loader per original loader, looked up by identity; every access is synchronized
     * on the map itself.
     */
    private static final Map<ClassLoader, ShadowClassLoader> shadowClassLoaders = new WeakIdentityHashMap<ClassLoader, ShadowClassLoader>(2);

    private static ShadowClassLoader getShadowClassLoaderFor(final ClassLoader orig) {
        ShadowClassLoader loader;
        // Holding the lock across lookup and insert keeps concurrent transform calls from creating
        // two shadow loaders for the same original loader.
        synchronized (shadowClassLoaders) {
            loader = shadowClassLoaders.get(orig);
            if (loader == null) {
                // Constructing a ClassLoader needs the createClassLoader permission under a
                // security manager, so it runs with this code's own privileges instead of the
                // caller's.
                loader = AccessController.doPrivileged(new PrivilegedAction<ShadowClassLoader>() {
                    public ShadowClassLoader run() {
                        return new ShadowClassLoader(orig);
                    }
                });
                shadowClassLoaders.put(orig, loader);
            }
        }
        return loader;
    }

}

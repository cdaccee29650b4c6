package com.ibm.contest.instrumentation;

import com.ibm.contest.config.ClassNumLimit;
import com.ibm.toad.cfparse.ClassFile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One class read from a stream: its name, whether it is instrumented, and its instrumentation.
 */
public class ClassStreamInstrumentor {
    private final ClassFile classFile;
    private final String classSource;

    /**
     * Reads the whole class from the stream, which the caller then closes.
     * @param classSource names where the class came from, e.g. a path or "archive:entry"
     */
    public ClassStreamInstrumentor(InputStream in, String classSource) throws ClassParseException {
        this.classSource = classSource;
        try {
            classFile = new ClassFile(in);
        } catch (IOException e) {
            throw new ClassParseException(classSource, e);
        }
    }

    /** The dotted name, e.g. a.b.Outer$Inner. */
    public String getFullyQualifiedName() {
        return classFile.getName();
    }

    /**
     * @return one of InstrumentedStatusChecker's INSTRUMENTED, UNINSTRUMENTED and PARTIALLY
     */
    public int isInstrumented() {
        ContestAttrInfo mark = ContestAttrInfo.getOrNull(classFile);
        if (mark == null) {
            return InstrumentedStatusChecker.UNINSTRUMENTED;
        }
        return mark.methodsWithLocData == mark.instrumentedMethods ? InstrumentedStatusChecker.INSTRUMENTED
            : InstrumentedStatusChecker.PARTIALLY;
    }

    /**
     * Instruments the class and writes it to the stream, which is flushed and left open; with a
     * null stream only the tasks are written.
     * @param loader the loader of the classes this one refers to; null for the system loader
     */
    public void instrumentInto(OutputStream out, InstrumentationAction action, ClassLoader loader)
    throws AlreadyInstrumentedException, ClassBytecodeSurpriseException, ClassNumLimit.ExceededException,
    IOException {
        if (isInstrumented() != InstrumentedStatusChecker.UNINSTRUMENTED) {
            throw new AlreadyInstrumentedException(classSource);
        }
        action.classNumLimit.reportNewClass();
        classFile.setClassLoader(loader);
        OneClassInstrumentor classInstrumentor = new OneClassInstrumentor(classFile, classSource, action, loader);
        if (out == null) {
            classInstrumentor.instrument(null);
        } else {
            DataOutputStream dataOut = new DataOutputStream(out);
            classInstrumentor.instrument(dataOut);
            dataOut.flush();
        }
    }
}

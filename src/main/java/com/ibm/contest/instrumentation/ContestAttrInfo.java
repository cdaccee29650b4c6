package com.ibm.contest.instrumentation;

import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.attributes.AttrInfo;

import java.nio.ByteBuffer;

/**
 * The class attribute that marks a class as instrumented by the tool. It holds the number of
 * methods that were given instrumentation and the number of those that completed. The JVM
 * ignores an attribute it does not know.
 */
class ContestAttrInfo extends AttrInfo {
    static final String NAME = "com.ibm.contest.Instrumented";

    final int instrumentedMethods;
    final int methodsWithLocData;

    private ContestAttrInfo(int instrumentedMethods, int methodsWithLocData) {
        super(NAME, ByteBuffer.allocate(8).putInt(instrumentedMethods).putInt(methodsWithLocData).array());
        this.instrumentedMethods = instrumentedMethods;
        this.methodsWithLocData = methodsWithLocData;
    }

    static void add(ClassFile cf, int instrumentedMethods, int methodsWithLocData) {
        cf.getAttrs().add(new ContestAttrInfo(instrumentedMethods, methodsWithLocData));
    }

    /** The mark of the class, or null when it has none. */
    static ContestAttrInfo getOrNull(ClassFile cf) {
        AttrInfo attr = cf.getAttrs().get(NAME);
        if (attr == null) {
            return null;
        }
        ByteBuffer bytes = ByteBuffer.wrap(attr.getBytes());
        return new ContestAttrInfo(bytes.getInt(), bytes.getInt());
    }
}

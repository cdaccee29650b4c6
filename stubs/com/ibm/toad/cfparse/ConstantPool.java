// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse;

import java.util.HashSet;
import java.util.Set;

/**
 * The size of a class's constant pool: the entries as read, plus an upper bound on the entries
 * that the created instructions add (the pool itself is rebuilt when the class is written).
 */
public class ConstantPool {
    private final Set<String> created = new HashSet<String>();
    private int length;

    ConstantPool(int length) {
        this.length = length;
    }

    public int length() {
        return length;
    }

    /** Counts, once for each distinct text, the entries a created instruction may need. */
    public void count(String instructionText, int entries) {
        if (entries > 0 && created.add(instructionText)) {
            length += entries;
        }
    }
}

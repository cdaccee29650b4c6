// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse.attributes;

/** An attribute: its name and, for a raw attribute, the bytes of its content. */
public class AttrInfo {
    private final String name;
    private final byte[] bytes;

    public AttrInfo(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }
}

// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse.attributes;

/** The SourceFile attribute of a class. */
public class SourceFileAttrInfo extends AttrInfo {
    private final String sourceFile;

    public SourceFileAttrInfo(String sourceFile) {
        super("SourceFile", null);
        this.sourceFile = sourceFile;
    }

    public String get() {
        return sourceFile;
    }
}

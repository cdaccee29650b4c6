// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse.attributes;

import java.util.ArrayList;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ByteVector;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * The attributes of a class (SourceFile and the raw attributes that are not the JVM's own) or of a
 * method (Code).
 */
public class AttrInfoList {
    private final ClassNode owner;
    private final CodeAttrInfo code;

    /** The attributes of a class. */
    public AttrInfoList(ClassNode owner) {
        this.owner = owner;
        this.code = null;
    }

    /** The attributes of a method; code is null when the method has none. */
    public AttrInfoList(CodeAttrInfo code) {
        this.owner = null;
        this.code = code;
    }

    /** The attribute of that name, or null when there is none. */
    public AttrInfo get(String name) {
        if (owner == null) {
            return "Code".equals(name) ? code : null;
        }
        if ("SourceFile".equals(name)) {
            return owner.sourceFile == null ? null : new SourceFileAttrInfo(owner.sourceFile);
        }
        if (owner.attrs != null) {
            for (Attribute attr : owner.attrs) {
                if (attr.type.equals(name)) {
                    return new AttrInfo(name, Attribute.write(attr, null, null, -1, -1, -1));
                }
            }
        }
        return null;
    }

    /** Adds a raw class attribute, in place of any of the same name. */
    public void add(AttrInfo attr) {
        if (owner.attrs == null) {
            owner.attrs = new ArrayList<Attribute>();
        }
        owner.attrs.removeIf(old -> old.type.equals(attr.getName()));
        owner.attrs.add(new RawAttribute(attr.getName(), attr.getBytes()));
    }

    private static class RawAttribute extends Attribute {
        private final byte[] bytes;

        RawAttribute(String name, byte[] bytes) {
            super(name);
            this.bytes = bytes;
        }

        @Override
        protected ByteVector write(ClassWriter classWriter, byte[] code, int codeLength,
                int maxStack, int maxLocals) {
            return new ByteVector(bytes.length).putByteArray(bytes, 0, bytes.length);
        }
    }
}

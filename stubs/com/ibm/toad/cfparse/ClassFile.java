// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

import com.ibm.toad.cfparse.attributes.AttrInfoList;

/**
 * A class file read into memory, to be changed and written out. Names are dotted
 * (a.b.Outer$Inner). Stack map frames are dropped on reading and computed again on writing, with
 * the class hierarchy read through the class loader given by setClassLoader.
 */
public class ClassFile {
    private static final String OBJECT = "java/lang/Object";
    private final ClassNode node = new ClassNode(Opcodes.ASM9);
    private final ConstantPool constantPool;
    private final AttrInfoList attrs;
    private final MethodInfoList methods;
    private ClassLoader loader = ClassLoader.getSystemClassLoader();

    /** Reads the whole class; a class that is malformed or of an unsupported version gives IOException. */
    public ClassFile(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        try {
            ClassReader reader = new ClassReader(bytes);
            reader.accept(node, ClassReader.SKIP_FRAMES);
            constantPool = new ConstantPool(reader.getItemCount());
        } catch (RuntimeException e) {
            throw new IOException("Cannot read class: " + e, e);
        }
        attrs = new AttrInfoList(node);
        methods = new MethodInfoList(node);
    }

    public String getName() {
        return node.name.replace('/', '.');
    }

    /** Null for java.lang.Object and module-info. */
    public String getSuperName() {
        return node.superName == null ? null : node.superName.replace('/', '.');
    }

    public InterfaceList getInterfaces() {
        return new InterfaceList(node.interfaces);
    }

    public ConstantPool getCP() {
        return constantPool;
    }

    public AttrInfoList getAttrs() {
        return attrs;
    }

    public MethodInfoList getMethods() {
        return methods;
    }

    /** The loader that the classes this one refers to are read through; null means the system loader. */
    public void setClassLoader(ClassLoader loader) {
        this.loader = loader == null ? ClassLoader.getSystemClassLoader() : loader;
    }

    /** Writes the class; the stream is left open. */
    public void write(DataOutputStream out) throws IOException {
        int version = node.version & 0xFFFF;
        ClassWriter writer = new ClassWriter(version >= Opcodes.V1_6 ? ClassWriter.COMPUTE_FRAMES
                : ClassWriter.COMPUTE_MAXS) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                List<String> supers1 = superClasses(type1);
                List<String> supers2 = superClasses(type2);
                if (supers1 != null && supers2 != null) {
                    for (String type : supers1) {
                        if (supers2.contains(type)) {
                            return type;
                        }
                    }
                }
                return OBJECT;
            }
        };
        byte[] bytes;
        try {
            node.accept(writer);
            bytes = writer.toByteArray();
        } catch (RuntimeException e) {
            throw new IOException("Cannot write class " + getName() + ": " + e, e);
        }
        out.write(bytes);
    }

    /**
     * The type and its superclasses, nearest first; null when it is an interface or cannot be
     * read, so that the common superclass is taken to be java.lang.Object.
     */
    private List<String> superClasses(String type) {
        List<String> result = new ArrayList<String>();
        for (String current = type; current != null;) {
            result.add(current);
            int access;
            if (current.equals(node.name)) {
                access = node.access;
                current = node.superName;
            } else {
                try (InputStream in = loader.getResourceAsStream(current + ".class")) {
                    if (in == null) {
                        return null;
                    }
                    ClassReader reader = new ClassReader(in);
                    access = reader.getAccess();
                    current = reader.getSuperName();
                } catch (IOException | RuntimeException e) {
                    return null;
                }
            }
            if ((access & Opcodes.ACC_INTERFACE) != 0) {
                return null;
            }
        }
        return result;
    }
}

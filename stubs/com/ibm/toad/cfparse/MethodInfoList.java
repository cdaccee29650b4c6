// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import com.ibm.toad.cfparse.instruction.StringInstructionFactory;

/** The methods of a class, in the order they are declared. */
public class MethodInfoList {
    private final ClassNode owner;
    private final List<MethodInfo> methods = new ArrayList<MethodInfo>();

    MethodInfoList(ClassNode owner) {
        this.owner = owner;
        for (MethodNode method : owner.methods) {
            methods.add(new MethodInfo(method));
        }
    }

    public int length() {
        return methods.size();
    }

    public MethodInfo get(int index) {
        return methods.get(index);
    }

    /**
     * Declares a method, written as "[modifiers] returnType name(paramType, ...)", with a Code
     * attribute that holds no instructions yet.
     */
    public MethodInfo add(String declaration) {
        int paren = declaration.indexOf('(');
        String[] words = declaration.substring(0, paren).trim().split("\\s+");
        int access = 0;
        for (int i = 0; i < words.length - 2; i++) {
            access |= modifier(words[i]);
        }
        String desc = StringInstructionFactory.methodDescriptor(words[words.length - 2],
                declaration.substring(paren + 1, declaration.lastIndexOf(')')));
        MethodNode method = new MethodNode(Opcodes.ASM9, access, words[words.length - 1], desc, null, null);
        owner.methods.add(method);
        MethodInfo result = new MethodInfo(method);
        methods.add(result);
        return result;
    }

    private static int modifier(String word) {
        switch (word) {
        case "public": return Opcodes.ACC_PUBLIC;
        case "private": return Opcodes.ACC_PRIVATE;
        case "protected": return Opcodes.ACC_PROTECTED;
        case "static": return Opcodes.ACC_STATIC;
        case "final": return Opcodes.ACC_FINAL;
        case "synchronized": return Opcodes.ACC_SYNCHRONIZED;
        default: throw new IllegalArgumentException("Unknown modifier: " + word);
        }
    }
}

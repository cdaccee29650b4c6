// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

import com.ibm.toad.cfparse.attributes.AttrInfoList;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;

/** A method of a class: its JVM name, its types as Java names, its flags and its Code. */
public class MethodInfo {
    private final MethodNode method;
    private final AttrInfoList attrs;

    MethodInfo(MethodNode method) {
        this.method = method;
        boolean hasCode = (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0;
        attrs = new AttrInfoList(hasCode ? new CodeAttrInfo(method) : null);
    }

    public String getName() {
        return method.name;
    }

    public String[] getParams() {
        Type[] types = Type.getArgumentTypes(method.desc);
        String[] params = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            params[i] = types[i].getClassName();
        }
        return params;
    }

    public String getReturnType() {
        return Type.getReturnType(method.desc).getClassName();
    }

    public int getAccess() {
        return method.access & 0xFFFF;
    }

    /** Keeps the flags above the class file's 16 bits, which only the writer uses. */
    public void setAccess(int access) {
        method.access = (method.access & ~0xFFFF) | (access & 0xFFFF);
    }

    public AttrInfoList getAttrs() {
        return attrs;
    }
}

// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse.attributes;

import org.objectweb.asm.tree.MethodNode;

/**
 * The Code attribute of one method. The code itself stays in the method node; max_stack and
 * max_locals are kept here until the code is written back.
 */
public class CodeAttrInfo extends AttrInfo {
    private final MethodNode method;
    private int maxStack;
    private int maxLocals;

    public CodeAttrInfo(MethodNode method) {
        super("Code", null);
        this.method = method;
        maxStack = method.maxStack;
        maxLocals = method.maxLocals;
    }

    public MethodNode getMethod() {
        return method;
    }

    public int getMaxStack() {
        return maxStack;
    }

    public void setMaxStack(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxLocals() {
        return maxLocals;
    }

    public void setMaxLocals(int maxLocals) {
        this.maxLocals = maxLocals;
    }

    /** An entry of the exception table, as read. */
    public static class ExceptionInfo {
        private final int handler;

        public ExceptionInfo(int handler) {
            this.handler = handler;
        }

        /** The index of the handler's first instruction. */
        public int getHandler() {
            return handler;
        }
    }
}

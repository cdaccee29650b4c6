// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse.instruction;

/** The text of an instruction is not in a form that can be made into one. */
public class InstructionFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public InstructionFormatException(String text) {
        super(text);
    }
}

// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse.instruction;

import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Makes instructions from the texts the instrumentor creates, in the forms that BaseInstruction
 * prints: "nop", "aload_1", "lstore v5", "ldc \"raw text\"" and
 * "invokestatic void a.B.m(int, java.lang.String)", where the parameters may also be separated by
 * a bare ",". Types are Java names.
 */
public class StringInstructionFactory {
    private static final List<String> NAMES = Arrays.asList(BaseInstruction.NAMES);

    public StringInstructionFactory() {
    }

    BaseInstruction parse(String text) throws InstructionFormatException {
        String trimmed = text.trim();
        int space = trimmed.indexOf(' ');
        int opcode = NAMES.indexOf(space < 0 ? trimmed : trimmed.substring(0, space));
        String operand = space < 0 ? null : trimmed.substring(space + 1).trim();
        try {
            AbstractInsnNode node = operand == null ? simple(opcode) : withOperand(opcode, operand);
            if (node != null) {
                return new BaseInstruction(node, null);
            }
        } catch (RuntimeException e) {
            // a malformed operand, reported below
        }
        throw new InstructionFormatException(text);
    }

    private static AbstractInsnNode simple(int opcode) {
        if (opcode >= 26 && opcode <= 45) {
            return new VarInsnNode(Opcodes.ILOAD + (opcode - 26) / 4, (opcode - 26) % 4);
        }
        if (opcode >= 59 && opcode <= 78) {
            return new VarInsnNode(Opcodes.ISTORE + (opcode - 59) / 4, (opcode - 59) % 4);
        }
        boolean noOperand = opcode >= Opcodes.NOP && opcode <= Opcodes.DCONST_1
                || opcode >= Opcodes.IALOAD && opcode <= Opcodes.SALOAD
                || opcode >= Opcodes.IASTORE && opcode <= Opcodes.LXOR
                || opcode >= Opcodes.I2L && opcode <= Opcodes.DCMPG
                || opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN
                || opcode == Opcodes.ARRAYLENGTH || opcode == Opcodes.ATHROW
                || opcode == Opcodes.MONITORENTER || opcode == Opcodes.MONITOREXIT;
        return noOperand ? new InsnNode(opcode) : null;
    }

    private static AbstractInsnNode withOperand(int opcode, String operand) {
        if (opcode == Opcodes.LDC && operand.startsWith("\"")) {
            // the string is everything between the first and the last quote, taken as it is
            return new LdcInsnNode(operand.substring(1, operand.lastIndexOf('"')));
        }
        if (opcode >= Opcodes.ILOAD && opcode <= Opcodes.ALOAD
                || opcode >= Opcodes.ISTORE && opcode <= Opcodes.ASTORE) {
            return new VarInsnNode(opcode, local(operand));
        }
        if (opcode >= Opcodes.INVOKEVIRTUAL && opcode <= Opcodes.INVOKEINTERFACE) {
            int space = operand.indexOf(' ');
            int paren = operand.indexOf('(');
            int dot = operand.lastIndexOf('.', paren);
            return new MethodInsnNode(opcode, internalName(operand.substring(space + 1, dot)),
                    operand.substring(dot + 1, paren), methodDescriptor(operand.substring(0, space),
                    operand.substring(paren + 1, operand.lastIndexOf(')'))),
                    opcode == Opcodes.INVOKEINTERFACE);
        }
        return null;
    }

    private static int local(String operand) {
        return Integer.parseInt(operand.startsWith("v") ? operand.substring(1) : operand);
    }

    /** A class as named in an instruction: the internal name, or the descriptor of an array. */
    private static String internalName(String javaName) {
        return javaName.endsWith("[]") ? descriptor(javaName) : javaName.replace('.', '/');
    }

    /** The descriptor of a method from its Java return type and its ","-separated parameter types. */
    public static String methodDescriptor(String returnType, String params) {
        StringBuilder desc = new StringBuilder("(");
        if (!params.trim().isEmpty()) {
            for (String param : params.split(",")) {
                desc.append(descriptor(param.trim()));
            }
        }
        return desc.append(')').append(descriptor(returnType)).toString();
    }

    private static String descriptor(String javaName) {
        if (javaName.endsWith("[]")) {
            return "[" + descriptor(javaName.substring(0, javaName.length() - 2));
        }
        switch (javaName) {
        case "void": return "V";
        case "boolean": return "Z";
        case "byte": return "B";
        case "char": return "C";
        case "short": return "S";
        case "int": return "I";
        case "long": return "J";
        case "float": return "F";
        case "double": return "D";
        default:
            if (javaName.isEmpty() || javaName.indexOf(' ') >= 0) {
                throw new IllegalArgumentException(javaName);
            }
            return "L" + javaName.replace('.', '/') + ";";
        }
    }
}

// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse.instruction;

import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Makes instructions from text, in the forms that BaseInstruction prints: "nop", "aload_1",
 * "lstore v5", "iinc v5 1", "bipush 5", "ldc \"raw text\"", "ldc2_w 5L", "ifeq TAG_3",
 * "getstatic int a.B.count", "new a.B", and "invokestatic void a.B.m(int, java.lang.String)",
 * where the parameters may also be separated by a bare ",". Types are Java names.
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
                boolean jump = node instanceof JumpInsnNode;
                return new BaseInstruction(node, jump ? new String[] {operand} : null);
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
        boolean noOperand = opcode >= 0 && opcode <= 15 || opcode >= 46 && opcode <= 53
                || opcode >= 79 && opcode <= 131 || opcode >= 133 && opcode <= 152
                || opcode >= 172 && opcode <= 177 || opcode == 190 || opcode == 191
                || opcode == 194 || opcode == 195;
        return noOperand ? new InsnNode(opcode) : null;
    }

    private static AbstractInsnNode withOperand(int opcode, String operand) {
        if (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH) {
            return new IntInsnNode(opcode, Integer.parseInt(operand));
        }
        if (opcode >= Opcodes.LDC && opcode <= 20) {
            return new LdcInsnNode(constant(operand));
        }
        if (opcode >= Opcodes.ILOAD && opcode <= Opcodes.ALOAD
                || opcode >= Opcodes.ISTORE && opcode <= Opcodes.ASTORE || opcode == Opcodes.RET) {
            return new VarInsnNode(opcode, local(operand));
        }
        if (opcode == Opcodes.IINC) {
            String[] parts = operand.split("\\s+");
            return new IincInsnNode(local(parts[0]), Integer.parseInt(parts[1]));
        }
        if (opcode >= Opcodes.IFEQ && opcode <= Opcodes.JSR || opcode >= Opcodes.IFNULL && opcode <= 201) {
            return operand.indexOf(' ') < 0 ? new JumpInsnNode(opcode, null) : null;
        }
        if (opcode >= Opcodes.GETSTATIC && opcode <= Opcodes.PUTFIELD) {
            String[] parts = operand.split(" ");
            int dot = parts[1].lastIndexOf('.');
            return new FieldInsnNode(opcode, internalName(parts[1].substring(0, dot)),
                    parts[1].substring(dot + 1), descriptor(parts[0]));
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
        if (opcode == Opcodes.NEW || opcode == Opcodes.ANEWARRAY || opcode == Opcodes.CHECKCAST
                || opcode == Opcodes.INSTANCEOF) {
            return new TypeInsnNode(opcode, internalName(operand));
        }
        return null;
    }

    /** A string is everything between the first and the last quote, taken as it is. */
    private static Object constant(String operand) {
        if (operand.startsWith("\"")) {
            return operand.substring(1, operand.lastIndexOf('"'));
        }
        String number = operand.substring(0, operand.length() - 1);
        switch (operand.charAt(operand.length() - 1)) {
        case 'L': return Long.valueOf(number);
        case 'f': return Float.valueOf(number);
        case 'd': return Double.valueOf(number);
        default: return Integer.valueOf(operand);
        }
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

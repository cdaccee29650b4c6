// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse.instruction;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * One instruction: its operation, the tag that names its position (or null), the tags it jumps to
 * and its source line (-1 when unknown). Jumps and switches refer to their targets by tag only.
 */
public class BaseInstruction {
    /** The mnemonics, by opcode. */
    static final String[] NAMES = ("nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3"
            + " iconst_4 iconst_5 lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1"
            + " bipush sipush ldc ldc_w ldc2_w iload lload fload dload aload iload_0 iload_1"
            + " iload_2 iload_3 lload_0 lload_1 lload_2 lload_3 fload_0 fload_1 fload_2 fload_3"
            + " dload_0 dload_1 dload_2 dload_3 aload_0 aload_1 aload_2 aload_3 iaload laload"
            + " faload daload aaload baload caload saload istore lstore fstore dstore astore"
            + " istore_0 istore_1 istore_2 istore_3 lstore_0 lstore_1 lstore_2 lstore_3 fstore_0"
            + " fstore_1 fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 dstore_3 astore_0 astore_1"
            + " astore_2 astore_3 iastore lastore fastore dastore aastore bastore castore sastore"
            + " pop pop2 dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap iadd ladd fadd dadd isub lsub"
            + " fsub dsub imul lmul fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem ineg lneg"
            + " fneg dneg ishl lshl ishr lshr iushr lushr iand land ior lor ixor lxor iinc i2l i2f"
            + " i2d l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl dcmpg"
            + " ifeq ifne iflt ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt"
            + " if_icmple if_acmpeq if_acmpne goto jsr ret tableswitch lookupswitch ireturn lreturn"
            + " freturn dreturn areturn return getstatic putstatic getfield putfield invokevirtual"
            + " invokespecial invokestatic invokeinterface invokedynamic new newarray anewarray"
            + " arraylength athrow checkcast instanceof monitorenter monitorexit wide"
            + " multianewarray ifnull ifnonnull goto_w jsr_w").split(" ");
    /** The element types of newarray, by operand. */
    static final String[] ARRAY_TYPES = {null, null, null, null, "boolean", "char", "float",
            "double", "byte", "short", "int", "long"};

    final AbstractInsnNode node;
    final String[] targets;
    int line = -1;
    private String tag;

    BaseInstruction(AbstractInsnNode node, String[] targets) {
        this.node = node;
        this.targets = targets;
    }

    /** The JVM opcode; a local variable 0 to 3 gives the short form, such as aload_1. */
    public int getOpCode() {
        int opcode = node.getOpcode();
        if (node instanceof VarInsnNode && ((VarInsnNode) node).var <= 3 && opcode != Opcodes.RET) {
            int var = ((VarInsnNode) node).var;
            return opcode < Opcodes.ISTORE ? 26 + (opcode - Opcodes.ILOAD) * 4 + var
                    : 59 + (opcode - Opcodes.ISTORE) * 4 + var;
        }
        if (node instanceof LdcInsnNode) {
            Object value = ((LdcInsnNode) node).cst;
            return value instanceof Long || value instanceof Double ? 20 : 18;
        }
        return opcode;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** The instruction as text; StringInstructionFactory reads back the forms the instrumentor creates. */
    @Override
    public String toString() {
        String name = NAMES[getOpCode()];
        if (node instanceof VarInsnNode) {
            int var = ((VarInsnNode) node).var;
            return getOpCode() != node.getOpcode() ? name : name + " v" + var;
        }
        if (node instanceof IincInsnNode) {
            return name + " v" + ((IincInsnNode) node).var + " " + ((IincInsnNode) node).incr;
        }
        if (node instanceof IntInsnNode) {
            int operand = ((IntInsnNode) node).operand;
            return name + " " + (node.getOpcode() == Opcodes.NEWARRAY ? ARRAY_TYPES[operand] : operand);
        }
        if (node instanceof LdcInsnNode) {
            Object value = ((LdcInsnNode) node).cst;
            if (value instanceof String) {
                return name + " \"" + value + "\"";
            }
            String suffix = value instanceof Long ? "L" : value instanceof Float ? "f"
                    : value instanceof Double ? "d" : "";
            return name + " " + (value instanceof Type ? "class " + ((Type) value).getClassName() : value + suffix);
        }
        if (node instanceof FieldInsnNode) {
            FieldInsnNode field = (FieldInsnNode) node;
            return name + " " + Type.getType(field.desc).getClassName() + " "
                    + Type.getObjectType(field.owner).getClassName() + "." + field.name;
        }
        if (node instanceof MethodInsnNode) {
            MethodInsnNode method = (MethodInsnNode) node;
            return name + " " + signature(Type.getObjectType(method.owner).getClassName() + ".",
                    method.name, method.desc);
        }
        if (node instanceof InvokeDynamicInsnNode) {
            InvokeDynamicInsnNode call = (InvokeDynamicInsnNode) node;
            return name + " " + signature("", call.name, call.desc);
        }
        if (node instanceof TypeInsnNode) {
            return name + " " + Type.getObjectType(((TypeInsnNode) node).desc).getClassName();
        }
        if (node instanceof MultiANewArrayInsnNode) {
            MultiANewArrayInsnNode array = (MultiANewArrayInsnNode) node;
            return name + " " + Type.getType(array.desc).getClassName() + " " + array.dims;
        }
        if (node instanceof TableSwitchInsnNode) {
            TableSwitchInsnNode table = (TableSwitchInsnNode) node;
            return name + " " + targets[0] + " " + table.min + " " + table.max
                    + cases(table.min, null);
        }
        if (node instanceof LookupSwitchInsnNode) {
            LookupSwitchInsnNode lookup = (LookupSwitchInsnNode) node;
            return name + " " + targets[0] + " " + lookup.keys.size() + cases(0, lookup.keys);
        }
        return targets == null ? name : name + " " + targets[0];
    }

    /** "ret owner.name(p1, p2)" with Java type names. */
    private static String signature(String owner, String name, String desc) {
        StringBuilder text = new StringBuilder(Type.getReturnType(desc).getClassName())
                .append(' ').append(owner).append(name).append('(');
        Type[] params = Type.getArgumentTypes(desc);
        for (int i = 0; i < params.length; i++) {
            text.append(i == 0 ? "" : ", ").append(params[i].getClassName());
        }
        return text.append(')').toString();
    }

    /** " (key TAG_x)" for each case; the keys run on from min when none are given. */
    private String cases(int min, List<Integer> keys) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < targets.length; i++) {
            text.append(" (").append(keys == null ? min + i - 1 : keys.get(i - 1)).append(' ')
                    .append(targets[i]).append(')');
        }
        return text.toString();
    }
}

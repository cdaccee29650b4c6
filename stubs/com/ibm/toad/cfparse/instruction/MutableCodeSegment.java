// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse.instruction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;

import com.ibm.toad.cfparse.ConstantPool;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;

/**
 * The code of one method as a list of instructions that can be replaced. Every position that a
 * jump, a switch or the exception table refers to is tagged TAG_n, and they refer to it by that
 * tag, so the new code is joined up by tag names when it is written back.
 */
public class MutableCodeSegment {
    private final ConstantPool constantPool;
    private List<BaseInstruction> instructions = new ArrayList<BaseInstruction>();
    /** The exception table as tags: start, end (exclusive), handler and internal catch type or null. */
    private final List<String[]> exceptionBlocks = new ArrayList<String[]>();
    private final List<CodeAttrInfo.ExceptionInfo> exceptions = new ArrayList<CodeAttrInfo.ExceptionInfo>();
    /** The tag of the labels that no instruction follows, which stands for the end of the code. */
    private String endTag;
    private StringInstructionFactory factory;

    /** Reads the code; neither the code attribute nor its method is changed. */
    public MutableCodeSegment(ConstantPool constantPool, CodeAttrInfo code) {
        this.constantPool = constantPool;
        MethodNode method = code.getMethod();
        Map<LabelNode, String> tags = new HashMap<LabelNode, String>();
        for (TryCatchBlockNode block : method.tryCatchBlocks) {
            tags.put(block.start, null);
            tags.put(block.end, null);
            tags.put(block.handler, null);
        }
        for (AbstractInsnNode node : method.instructions) {
            for (LabelNode label : targetsOf(node)) {
                tags.put(label, null);
            }
        }
        Map<String, Integer> indexes = new HashMap<String, Integer>();
        int line = -1;
        for (AbstractInsnNode node : method.instructions) {
            if (node instanceof LineNumberNode) {
                line = ((LineNumberNode) node).line;
            } else if (node instanceof LabelNode && tags.containsKey(node)) {
                endTag = endTag == null ? "TAG_" + indexes.size() : endTag;
                tags.put((LabelNode) node, endTag);
            } else if (node.getOpcode() >= 0) {
                List<LabelNode> targets = targetsOf(node);
                BaseInstruction instruction = new BaseInstruction(node,
                        targets.isEmpty() ? null : new String[targets.size()]);
                instruction.line = line;
                if (endTag != null) {
                    instruction.setTag(endTag);
                    indexes.put(endTag, instructions.size());
                    endTag = null;
                }
                instructions.add(instruction);
            }
        }
        for (BaseInstruction instruction : instructions) {
            List<LabelNode> targets = targetsOf(instruction.node);
            for (int i = 0; i < targets.size(); i++) {
                instruction.targets[i] = tags.get(targets.get(i));
            }
        }
        for (TryCatchBlockNode block : method.tryCatchBlocks) {
            String handler = tags.get(block.handler);
            exceptionBlocks.add(new String[] {tags.get(block.start), tags.get(block.end), handler, block.type});
            exceptions.add(new CodeAttrInfo.ExceptionInfo(indexes.get(handler)));
        }
    }

    /** The labels a jump or a switch goes to, the default first. */
    private static List<LabelNode> targetsOf(AbstractInsnNode node) {
        List<LabelNode> targets = new ArrayList<LabelNode>();
        if (node instanceof JumpInsnNode) {
            targets.add(((JumpInsnNode) node).label);
        } else if (node instanceof TableSwitchInsnNode) {
            targets.add(((TableSwitchInsnNode) node).dflt);
            targets.addAll(((TableSwitchInsnNode) node).labels);
        } else if (node instanceof LookupSwitchInsnNode) {
            targets.add(((LookupSwitchInsnNode) node).dflt);
            targets.addAll(((LookupSwitchInsnNode) node).labels);
        }
        return targets;
    }

    public void setInstructionFactory(StringInstructionFactory factory) {
        this.factory = factory;
    }

    public List<BaseInstruction> getInstructions() {
        return instructions;
    }

    /** A new untagged instruction from its text; see StringInstructionFactory for the forms. */
    public BaseInstruction create(String text) throws InstructionFormatException {
        if (factory == null) {
            throw new InstructionFormatException(text);
        }
        BaseInstruction instruction = factory.parse(text);
        AbstractInsnNode node = instruction.node;
        constantPool.count(instruction.toString(), node instanceof LdcInsnNode ? 2
                : node instanceof FieldInsnNode || node instanceof MethodInsnNode ? 6
                : node instanceof TypeInsnNode ? 2 : 0);
        return instruction;
    }

    public int getNumInstructions() {
        return instructions.size();
    }

    /** The source line of the instruction, or -1 when it is unknown. */
    public int getLineNumber(int index) {
        return instructions.get(index).line;
    }

    public String getTag(int index) {
        return instructions.get(index).getTag();
    }

    public int getNumExceptions() {
        return exceptions.size();
    }

    public CodeAttrInfo.ExceptionInfo getException(int index) {
        return exceptions.get(index);
    }

    /**
     * Adds, after the existing entries, one that sends what is thrown in [start, end) to the
     * handler; the type "all" catches everything. The tags need only exist when the code is
     * written back.
     */
    public void createExceptionBlock(String start, String end, String handler, String type) {
        exceptionBlocks.add(new String[] {start, end, handler,
                "all".equals(type) ? null : type.replace('.', '/')});
    }

    public void setInstructions(List<BaseInstruction> instructions) {
        this.instructions = new ArrayList<BaseInstruction>(instructions);
    }

    /** An array as long as the code could be at most; only its length has a meaning. */
    public byte[] getCode() {
        int length = 0;
        for (BaseInstruction instruction : instructions) {
            AbstractInsnNode node = instruction.node;
            int targets = instruction.targets == null ? 0 : instruction.targets.length;
            switch (node.getType()) {
            case AbstractInsnNode.INSN: length += 1; break;
            case AbstractInsnNode.JUMP_INSN: length += 8; break;
            case AbstractInsnNode.TABLESWITCH_INSN: length += 16 + 4 * targets; break;
            case AbstractInsnNode.LOOKUPSWITCH_INSN: length += 12 + 8 * targets; break;
            case AbstractInsnNode.IINC_INSN: length += 6; break;
            case AbstractInsnNode.INVOKE_DYNAMIC_INSN: length += 5; break;
            case AbstractInsnNode.METHOD_INSN: length += 5; break;
            default: length += 4;
            }
        }
        return new byte[length];
    }

    /**
     * Writes the instructions back into the method of code, with the exception table joined up by
     * tag. Local variable tables are dropped, as their ranges no longer hold.
     */
    public void updateCodeAttrInfo(CodeAttrInfo code) {
        Map<String, LabelNode> labels = new HashMap<String, LabelNode>();
        for (BaseInstruction instruction : instructions) {
            if (instruction.getTag() != null && labels.put(instruction.getTag(), new LabelNode()) != null) {
                throw new IllegalStateException("Tag on two instructions: " + instruction.getTag());
            }
        }
        LabelNode end = new LabelNode();
        if (endTag != null) {
            labels.put(endTag, end);
        }
        InsnList list = new InsnList();
        int line = -1;
        for (BaseInstruction instruction : instructions) {
            LabelNode label = labels.get(instruction.getTag());
            if (instruction.line >= 0 && instruction.line != line) {
                label = label == null ? new LabelNode() : label;
                list.add(label);
                list.add(new LineNumberNode(instruction.line, label));
                line = instruction.line;
            } else if (label != null) {
                list.add(label);
            }
            list.add(copy(instruction, labels));
        }
        list.add(end);
        List<TryCatchBlockNode> blocks = new ArrayList<TryCatchBlockNode>();
        for (String[] block : exceptionBlocks) {
            blocks.add(new TryCatchBlockNode(label(labels, block[0]), label(labels, block[1]),
                    label(labels, block[2]), block[3]));
        }
        MethodNode method = code.getMethod();
        method.instructions = list;
        method.tryCatchBlocks = blocks;
        method.localVariables = null;
        method.visibleLocalVariableAnnotations = null;
        method.invisibleLocalVariableAnnotations = null;
        method.maxStack = code.getMaxStack();
        method.maxLocals = code.getMaxLocals();
    }

    private static LabelNode label(Map<String, LabelNode> labels, String tag) {
        LabelNode label = labels.get(tag);
        if (label == null) {
            throw new IllegalStateException("No instruction has the tag " + tag);
        }
        return label;
    }

    /** A copy of the node for the new list, with its jump targets resolved by tag. */
    private static AbstractInsnNode copy(BaseInstruction instruction, Map<String, LabelNode> labels) {
        AbstractInsnNode node = instruction.node;
        if (instruction.targets == null) {
            return node.clone(null);
        }
        LabelNode[] targets = new LabelNode[instruction.targets.length];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = label(labels, instruction.targets[i]);
        }
        LabelNode[] cases = Arrays.copyOfRange(targets, 1, targets.length);
        if (node instanceof TableSwitchInsnNode) {
            TableSwitchInsnNode table = (TableSwitchInsnNode) node;
            return new TableSwitchInsnNode(table.min, table.max, targets[0], cases);
        }
        if (node instanceof LookupSwitchInsnNode) {
            int[] keys = ((LookupSwitchInsnNode) node).keys.stream().mapToInt(Integer::intValue).toArray();
            return new LookupSwitchInsnNode(targets[0], keys, cases);
        }
        return new JumpInsnNode(node.getOpcode(), targets[0]);
    }
}

/*
 * Wraps one method's Code attribute in a mutable segment whose instructions BytecodeCreator later
 * replaces. Before that, it keeps a snapshot of the original instructions. It also collects every
 * tag that some branch, jump, switch or exception handler targets. With these,
 * getSourceLinesForBasicBlockBeginningInIndex walks the snapshot from a block start to the next
 * block entry and returns the source lines covered.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.contest.instrumentation.BytecodeSurpriseException;
import com.ibm.toad.cfparse.ConstantPool;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;
import com.ibm.toad.cfparse.instruction.StringInstructionFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class BytecodeContainer {
	final CodeAttrInfo codeAttrInfo;
	final MutableCodeSegment mutableCodeSegment;
	/**
	 * Tags that start a basic block; filled once in the constructor and only read afterwards.
	 */
	private final Set<String> branchTargetTags;
    /**
     * Taken before any rewriting, so indices and tags keep referring to the original code even
     * after the segment's instructions are replaced.
     */
    final BaseInstruction[] origInstructions;
	final ConstantPool constantPool;
	final String presentationName;


    public BytecodeContainer(MethodInfo cfparseObj, ConstantPool constantPool, String methodDescr)
			throws BytecodeSurpriseException {
		presentationName = methodDescr;
		codeAttrInfo = (CodeAttrInfo) cfparseObj.getAttrs().get("Code");
		this.constantPool = constantPool;
		mutableCodeSegment = new MutableCodeSegment(constantPool, codeAttrInfo);
		// Set before the instructions are fetched, so the snapshot and later create() calls both
		// use this factory; the tag parsing below depends on the instructions' text form.
		mutableCodeSegment.setInstructionFactory(new StringInstructionFactory());
		
		Collection<BaseInstruction> instructions = mutableCodeSegment.getInstructions();
		origInstructions = instructions.toArray(new BaseInstruction[instructions.size()]);
		branchTargetTags = computeBranchTargetTags(origInstructions, mutableCodeSegment, methodDescr);

	}

	private static Set<String> computeBranchTargetTags(BaseInstruction[] instructions,
			MutableCodeSegment mutableCodeSegment, String methodDescr) throws BytecodeSurpriseException {
		Set<String> tags = new HashSet<String>();
		for (BaseInstruction instruction : instructions) {
			int type = InstructionType.getType(instruction);
			if (type==InstructionType.BRANCH || type==InstructionType.TAGGED_JUMP) {
				// single target: the tag follows the first space
				String instrText = instruction.toString().trim();
				// Example: "goto TAG_5" gives space=4 and tag "TAG_5". A missing space (-1) or a
				// name shorter than three characters is rejected.
				int space = instrText.indexOf(' ');
				if (space<3) {
					throw new BytecodeSurpriseException(instrText, methodDescr);
				}
				String tag = instrText.substring(space+1);
				if (!tag.startsWith("TAG_")) {
					throw new BytecodeSurpriseException(instrText, methodDescr);
				}
				tags.add(tag);
			}
			else if (type==InstructionType.SWITCH) {
				// switch: the second part and every part ending with ')' are targets
				String instrText = instruction.toString().trim();
				// parts[1] is taken as a target without a prefix check. Each later part ending in
				// ')', such as "TAG_7)", yields "TAG_7" and must start with TAG_.
				String[] parts = instrText.split(" ");
				if (parts.length<3) {
					throw new BytecodeSurpriseException(instrText, methodDescr);
				}
				tags.add(parts[1]);
				for (int i=2; i<parts.length; i++) {
					if (parts[i].endsWith(")")) {
						String tag = parts[i].substring(0, parts[i].length()-1);
						if (!tag.startsWith("TAG_")) {
							throw new BytecodeSurpriseException(instrText, methodDescr);
						}
						tags.add(tag);
					}
				}
			}
		}
		// Exception handler entries also start basic blocks, so their tags join the set.
		for (int i = 0, n = mutableCodeSegment.getNumExceptions(); i < n; i++) {
			tags.add(mutableCodeSegment.getTag(mutableCodeSegment.getException(i).getHandler()));
		}
		return tags;
	}

	int getSrcLineForInstructionNumber(int idx) {
		return mutableCodeSegment.getLineNumber(idx);
	}

	/**
	 * Returns the source lines of the block that starts at idx, or the shared {-1} set when any
	 * real instruction in it lacks line info.
	 */
	SortedSet<Integer> getSourceLinesForBasicBlockBeginningInIndex(int idx) {
		int startLineNum = getSrcLineForInstructionNumber(idx);
		if (startLineNum<0) {
			return UNKNOWN_LINES;
		}
		BaseInstruction startInstruction = origInstructions[idx];
		boolean prevIsBranch = InstructionType.isBranch(startInstruction);

		SortedSet<Integer> res = new TreeSet<Integer>();
		res.add(startLineNum);
		// The block ends before the first real instruction that follows a branch or carries a
		// branch-target tag. Pseudo-instructions are skipped and do not change prevIsBranch.
		for (int i=idx+1, n=origInstructions.length; i<n; i++) {
			BaseInstruction instruction = origInstructions[i];
			if (isRealInstruction(instruction)) {
				String tag = instruction.getTag();
				if (isBasicBlockEntry(tag, prevIsBranch)) {
					return res;
				}
				int lineNumber = mutableCodeSegment.getLineNumber(i);
				if (lineNumber<0) {
					return UNKNOWN_LINES;
				}
				res.add(lineNumber);
				prevIsBranch = InstructionType.isBranch(instruction);
			}
		}
		return res;
	}

	private final static SortedSet<Integer> UNKNOWN_LINES =
			new TreeSet<Integer>(Collections.singleton(-1));

	static boolean isRealInstruction(BaseInstruction instruction) {
		return instruction.getOpCode()<254;
	}

	boolean isBasicBlockEntry(String tag, boolean prevIsBranch) {
		// && binds tighter than ||, so any instruction after a branch is an entry, whatever its
		// tag; otherwise it needs a non-null tag found in the target set.
		return prevIsBranch || tag!=null && isBranchTarget(tag);
	}

	private boolean isBranchTarget(String mytag) {
		return branchTargetTags.contains(mytag);
	}

	/**
	 * Scans every instruction for the highest line number; gives -1 when there are no instructions
	 * or no line info.
	 */
	int getProbableLastSourceLine() {
		int numInstruction = mutableCodeSegment.getNumInstructions();
		int max = -1;
		for (int i=numInstruction-1; i>=0; i--) {
			int lineNo = mutableCodeSegment.getLineNumber(i);
			if (lineNo>max) {
				max = lineNo;
			}
		}
		return max;
	}

}

/*
 * Builds a replacement instruction list for one method, then installs it with done(). A tag set
 * through setPendingTag is attached to the next added instruction, or kept on a nop by
 * commitPendingTag, so branch targets survive rewriting. Callers report extra stack and local
 * needs, which are kept as maxima and added to the original limits in done(). done() also checks
 * class-file size thresholds. An optional catch-all handler covers the code from a reserved
 * position to the end and rethrows after running given instructions.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.contest.instrumentation.BytecodeSurpriseException;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.InstructionFormatException;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/** Builder for new bytecodes */
public class BytecodeCreator {
	/**
	 * The original max locals, which is the first local slot the new code may use.
	 */
	private final int nextAvailableLocalVarIndex;
	private final List<BaseInstruction> newInstructions = new LinkedList<BaseInstruction>();
	private final BytecodeContainer container;
	/**
	 * At most one tag waits at a time; a second setPendingTag before use overwrites the first.
	 */
	private String pendingTag = null;
	/**
	 * Stays 0 when reservePlaceForMethodBeginTag is never called, so the handler then covers from
	 * the first instruction.
	 */
	private int reservedIndexForMethodBeginTag;
	/**
	 * Both additions keep the peak request, not a sum: addingToStack(2) then addingToStack(1)
	 * leaves 2.
	 */
	private int maxStackAddition = 0;
	private int maxLocalsAddition = 0;
	private static final String UE_HANDLER_TAG = "contestUeHandlerTag";
	private static final String METHOD_BEGIN_TAG = "contestMethodBeginTag";

	public BytecodeCreator(BytecodeContainer bytecodeContainer) {
		this.container = bytecodeContainer;
		nextAvailableLocalVarIndex = bytecodeContainer.codeAttrInfo.getMaxLocals();
	}

	void setPendingTag(String tag) {
		pendingTag = tag;
	}

	void commitPendingTag() {
		if (pendingTag!=null) {
			newInstructions.add(getTagOnlyInstruction(pendingTag));
			pendingTag = null;
		}
	}

	/**
	 * A nop carries the tag so a jump target stays in place without adding behaviour.
	 */
	private BaseInstruction getTagOnlyInstruction(String tag) {
		BaseInstruction res;
		try {
			res = container.mutableCodeSegment.create("nop");
		} catch (InstructionFormatException e) {
			throw new AssertionError(e); // cannot happen
		}
		res.setTag(tag);
		return res;
	}

	public void add(String instruction) {
		addConsideringPendingTag(instruction);
	}

	/**
	 * Instructions built from text start untagged, so the pending tag can always be given to them.
	 */
	private void addConsideringPendingTag(String instruction) {
		BaseInstruction converted = convert(instruction);
		assert converted.getTag()==null;
		addPendingTagTo(converted);
		newInstructions.add(converted);
	}

	private BaseInstruction convert(String instruction) {
		try {
			return container.mutableCodeSegment
			.create(instruction);
		} catch (InstructionFormatException e) {
			throw new AssertionError(e); //cannot happen
		}
	}

	private void addPendingTagTo(BaseInstruction instruction) {
		if (pendingTag!=null) {
			instruction.setTag(pendingTag);
			pendingTag = null;
		}
	}
	
	void add(BaseInstruction instruction) {
		addConsideringPendingTag(instruction);
	}

	private void addConsideringPendingTag(BaseInstruction instruction) {
		if (pendingTag!=null) {
			assert instruction.getTag()==null;
			addPendingTagTo(instruction);
		}
		newInstructions.add(instruction);
	}

	/**
	 * Only the first instruction may receive the pending tag. An empty list makes it.next() throw
	 * NoSuchElementException.
	 */
	void add(List<String> instructions) {
		Iterator<String> it = instructions.iterator();
		addConsideringPendingTag(it.next());
		while (it.hasNext()) {
			addAssumingNoPendingTag(it.next());
		}
	}

	private void addAssumingNoPendingTag(String instruction) {
		addAssumingNoPendingTag(convert(instruction));
	}
	
	private void addAssumingNoPendingTag(BaseInstruction instruction) {
		newInstructions.add(instruction);
	}
	
	/**
	 * Example: max stack 4 with maxStackAddition 2 becomes 6. The code attribute is updated only
	 * after all three thresholds pass.
	 */
	public void done() throws LimitExceededException {
		MutableCodeSegment codeSegment = container.mutableCodeSegment;
		codeSegment.setInstructions(new Vector<BaseInstruction>(newInstructions));
		CodeAttrInfo codeAttrInfo = container.codeAttrInfo;
		codeAttrInfo.setMaxStack(codeAttrInfo.getMaxStack() + maxStackAddition);
		codeAttrInfo.setMaxLocals(codeAttrInfo.getMaxLocals() + maxLocalsAddition);
		
		String failedThreshold = null;
		// Any count above 65535 fails with LimitExceededException naming the first threshold
		// exceeded, checked in this order.
		if (container.constantPool.length() > 65535) {
			failedThreshold = "number of constant pool entries";
		}
		else if (codeSegment.getCode().length > 65535) {
			failedThreshold = "code length";
		}
		else if (codeAttrInfo.getMaxStack() > 65535) {
			failedThreshold = "operand stack size";
		}
		if (failedThreshold!=null) {
			throw new LimitExceededException(container.presentationName, failedThreshold);
		}
		codeSegment.updateCodeAttrInfo(codeAttrInfo);
	}

	public void addingToStack(int addition) {
		if (addition>maxStackAddition) {
			maxStackAddition = addition;
		}
	}

	void usingLocals(int addition) {
		if (addition>maxLocalsAddition) {
			maxLocalsAddition = addition;
		}
	}

	/**
	 * Insert new catch block that will catch all exceptions, run the given
	 * instructions and rethrow the exception.
	 */
	void addUncaughtExceptionHandler(List<String> ueInstructions) throws BytecodeSurpriseException {
		// The handler is appended after the last instruction. Unless that instruction is a return or
		// a jump (tagged, or untagged such as athrow), the method is rejected.
		BaseInstruction lastNewInstruction = newInstructions.get(newInstructions.size()-1);
		int type = InstructionType.getType(lastNewInstruction);
		if (type!=InstructionType.RETURN && type!=InstructionType.TAGGED_JUMP
				&& type!=InstructionType.UNTAGGED_JUMP) {
			throw new BytecodeSurpriseException(lastNewInstruction.toString(),
					container.presentationName);
		}
		// The begin tag goes in first, so the protected range runs from the reserved point to the
		// handler. The handler stores the exception in local 1, runs the given instructions,
		// reloads it and rethrows.
		insertMethodBeginTag();
		addAssumingNoPendingTag("astore_1", UE_HANDLER_TAG);
		addAssumingNoPendingTag(ueInstructions);
		addAssumingNoPendingTag("aload_1");
		addAssumingNoPendingTag("athrow");
		container.mutableCodeSegment.createExceptionBlock(METHOD_BEGIN_TAG, UE_HANDLER_TAG,
				UE_HANDLER_TAG, "all");
		// One extra stack slot is requested for the handler's work with the exception.
		addingToStack(1);
		// Local 1 requires max locals of at least 2: an original value of 1 adds 1, while 3 gives
		// -1, which leaves the addition unchanged.
		usingLocals(1+1-container.codeAttrInfo.getMaxLocals());
	}

	private void insertMethodBeginTag() {
		// Inserting here shifts every later list element by one, so positions from getPlaceHolder
		// taken after the reserved index move too.
		assert reservedIndexForMethodBeginTag>=0;
		// A nop of its own, since the instruction there may already carry a tag.
		newInstructions.add(reservedIndexForMethodBeginTag, getTagOnlyInstruction(METHOD_BEGIN_TAG));
	}

	private void addAssumingNoPendingTag(List<String> ueInstructions) {
		for (String instruction : ueInstructions) {
			addAssumingNoPendingTag(instruction);
		}
	}

	private void addAssumingNoPendingTag(String instruction, String tag) {
		BaseInstruction converted = convert(instruction);
		converted.setTag(tag);
		addAssumingNoPendingTag(converted);
	}

	/**
	 * Delete the most recently added "new &lt;className&gt;" instruction together with
	 * the "dup" that follows it, keeping the tags of the deleted instructions.
	 */
	void deleteInstructionBeforeConstructor(String className) throws BytecodeSurpriseException {
		String removableInstructionPrefix = "new " + className;
		// Searches backward from the newest instruction for a dup whose preceding instruction's
		// text ends with "new className".
		int j = newInstructions.size()-1;
		for (;;) {
			if (j<0) {
				throw new BytecodeSurpriseException("Missing consturctor",
						container.presentationName);
			}
			// 89 is the dup opcode
			if (newInstructions.get(j).getOpCode()==89 &&
					newInstructions.get(j-1).toString().trim().endsWith(removableInstructionPrefix)) {
				break;
			}
			j--;
		}
		// The dup at j is removed before the new at j-1, so removing one cannot shift the index of
		// the other.
		removeInstrRetainTag(j);
		removeInstrRetainTag(j-1);
	}

	/**
	 * A tagged instruction is replaced by a tag-only nop instead of being removed, so jumps to
	 * that tag still resolve.
	 */
	private void removeInstrRetainTag(int j) {
		String tag = newInstructions.get(j).getTag();
		if (tag==null) {
			newInstructions.remove(j);
		}
		else {
			BaseInstruction tagInstruction = getTagOnlyInstruction(tag);
			newInstructions.set(j, tagInstruction);
		}
	}

	void reservePlaceForMethodBeginTag() {
		// Records the current end of the list as the place where insertMethodBeginTag will later
		// put its nop.
		reservedIndexForMethodBeginTag = newInstructions.size();
	}

	int getAvailableLocalVarIndex() {
		return nextAvailableLocalVarIndex;
	}

	/**
	 * Index that insert() can later use as its start to place code before whatever is added
	 * afterwards.
	 */
	int getPlaceHolder() {
		return newInstructions.size();
	}

	/**
	 * Instructions go in order from start. The pending tag belongs to the instruction being
	 * handled, so it stays pending.
	 */
	void insert(List<String> instructions, int start) {
		// Inserted instructions stay untagged and shift every later element of the list by one per
		// instruction.
		int place = start;
		for (String instruction : instructions) {
			insertAssumingNoPendingTag(instruction, place++);
		}
	}

	private void insertAssumingNoPendingTag(String instruction, int place) {
		BaseInstruction converted = convert(instruction);
		newInstructions.add(place, converted);
	}

}

/*
 * Rebuilds one method's bytecode with added calls to the ConTest manager at method entry,
 * basic-block entries, the monitor enter and exit of synchronized methods, thread begin and end,
 * and each method exit, as far as the registered options and the location filter allow. The
 * constructor snapshots the original instructions and collects every branch and handler target
 * tag. instrument() then emits a prologue, copies each original instruction through an
 * InstructionInstrumentor, and appends a catch-all handler that runs the exit commands and
 * rethrows. Tags move from original instructions onto the first instruction emitted for them, so
 * jumps and handlers land before the inserted calls. Extra stack and local needs are tracked as
 * the largest single request and added to the original limits, and the 65535 limits are checked
 * before the Code attribute is written back.
 */
package com.ibm.contest.instrumentation;

import com.ibm.contest.ManagerInvocation;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtimecore.SynchCoverage;
import com.ibm.contest.shared.NumSetUtils;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.InstructionFormatException;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;
import com.ibm.toad.cfparse.instruction.StringInstructionFactory;
import com.ibm.toad.cfparse.utils.Access;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Transforms an Instruction vector of a method into a new Instruction vector
 * which conforms to the ConTest Listeners model.
 */
class MethodInstrumentor {
    /**
     * Its access flags may be changed by MethodWrapOptions, which clears the synchronized flag of
     * a synchronized method.
     */
    private final MethodInfo methodInfo;

    /**
     * the name of the method and parameters (without the parameter names) used
     * for printing this method.
     */
    private final String fullName;

    /**
     * Null for a method without a Code attribute; then the code-related fields below are null and
     * freeLocal is -1.
     */
    private final CodeAttrInfo codeAttrInfo;

    /**
     * Holds the editable instruction list, line table and exception table, and parses instruction
     * text into instructions through create().
     */
    private final MutableCodeSegment mutableCodeSegment;

    /**
     * the original instruction vector
     */
    private final BaseInstruction[] origInstructionVector;

    /**
     * the new instruction vector
     */
    private final List/* <BaseInstruction> */instrumentedInstructionVector;

    /**
     * Supplies the constant pool, location builder, instrumentation filter, class name, source
     * file and warnings list used by this method.
     */
    final OneClassInstrumentor classInstrumentor;

    /**
     * specifies the tag which are branch targets.
     */
    private final Set branchTargetTags;

    /**
     * the first local variable that can be used be instrumentation by the code
     * in the class
     */
    final int freeLocal;

    /**
     * maximal number by which we would like the maxStack to be increased (with
     * respect to the stack size of the original program)
     */
    private int maxStackAddition = 0;

    /**
     * maximal number by which we would like the maxLocals to be increased (with
     * respect to the number of locals in the original program)
     */
    private int maxLocalsAddition = 0;

    /** a label for the uncaught exception handler */
    private static final String UE_HANDLER_TAG = "contestUeHandlerTag";

    /** a label for the beginning of the method */
    private static final String METHOD_BEGIN_TAG = "contestMethodBeginTag";

    /**
     * flag that receives true when the code is in instrumentationDisabled
     * block.
     */
    private boolean inInstrumentationExclusion = false;

    /**
     * Receives the location of each method whose entry call is inserted.
     */
    private final InstrumentationAction.TaskWriter methodWriter;

    /**
     * Receives each basic-block location that basicBlockLocation accepts.
     */
    private final InstrumentationAction.TaskWriter blockWriter;

    /**
     * Passed to SynchCoverage when a monitor-enter coverage call is added.
     */
    final InstrumentationAction.TaskWriter synchWriter;

    /**
     * Constructor for MethodInstrumentor.
     * 
     * @param methodInfo
     *            class file model
     * @param classInstrumentor
     *            the parent class instrumentor
     * @throws BytecodeSurpriseException
     */
    MethodInstrumentor(MethodInfo methodInfo,
            OneClassInstrumentor classInstrumentor, InstrumentationAction.TaskWriter methodWriter,
            InstrumentationAction.TaskWriter blockWriter, InstrumentationAction.TaskWriter synchWriter)
            throws BytecodeSurpriseException {
        this.methodWriter = methodWriter;
        this.blockWriter = blockWriter;
        this.synchWriter = synchWriter;
        this.methodInfo = methodInfo;
        fullName = getFullName(methodInfo);

        this.classInstrumentor = classInstrumentor;
        // The locator is told the current method before any location is built, so every location
        // made for this method carries its name.
        this.classInstrumentor.locator.setMethod(fullName);

        // Abstract and native methods have no Code attribute, which leads to the else branch
        // below.
        codeAttrInfo = (CodeAttrInfo) this.methodInfo.getAttrs().get(
                "Code");

        if (codeAttrInfo != null) {
            mutableCodeSegment = new MutableCodeSegment(
                    this.classInstrumentor.constantPool, codeAttrInfo);

            // Instrumentation reads this fixed array and builds a separate list, so indexes here
            // keep matching the segment's line-number lookups.
            Collection instructions = mutableCodeSegment.getInstructions();
            origInstructionVector = new BaseInstruction[instructions.size()];
            instructions.toArray(origInstructionVector);
            try {
                // The failure is rethrown with the method name appended so the message tells which
                // method held the unexpected bytecode.
                branchTargetTags = computeBranchTargetTags();
            } catch (BytecodeSurpriseException e) {
                throw new BytecodeSurpriseException(new StringBuffer()
                        .append(" at [").append(fullName).append(']')
                        .toString(), e);
            }
            instrumentedInstructionVector = new ArrayList();
            // Slots from the original maxLocals upward are free for the added code.
            freeLocal = codeAttrInfo.getMaxLocals();
        } else {
            mutableCodeSegment = null;
            origInstructionVector = null;
            instrumentedInstructionVector = null;
            freeLocal = -1;
            branchTargetTags = null;
        }
    }

    /**
     * Returns true if the method has code (e.g. not native or abstract)
     * 
     * @return boolean
     */
    boolean hasCode() {
        // False both for a method without code and for an empty instruction list;
        // MethodWrapOptions asserts at least one instruction, so this is checked before
        // instrument().
        return origInstructionVector != null
                && origInstructionVector.length > 0;
    }

    /**
     * Computes the new instruction vector, modifies codeAttrInfo (replacing the
     * instruction vector and updating maxStack and maxLocals if required) and
     * some other parts in the class constant pool.
     */
    void instrument() throws LimitExceededException, IOException,
            BytecodeSurpriseException {
        // Only valid when hasCode() is true.
        assert codeAttrInfo != null;

        try {
            createInstrumentedInstructionVector();
        } catch (BytecodeSurpriseException e) {
            throw new BytecodeSurpriseException(new StringBuffer().append(
                    " at [").append(fullName).append(']').toString(), e);
        }
        // The new list replaces the segment's instructions first, so the code-length check below
        // sees the instrumented code.
        mutableCodeSegment.setInstructions(new Vector(
                instrumentedInstructionVector));

        // The additions are the largest single request, not a sum; e.g. requests of 1, 2 and 1
        // raise maxStack by 2.
        codeAttrInfo.setMaxStack(codeAttrInfo.getMaxStack()
                + maxStackAddition);
        codeAttrInfo.setMaxLocals(codeAttrInfo.getMaxLocals()
                + maxLocalsAddition);

        String limitName = null;

        // These are the class-file limits for the three values; the first one exceeded is named in
        // LimitExceededException and the final updateCodeAttrInfo call is skipped.
        if (classInstrumentor.constantPool.length() > 65535) {
            limitName = "number of constant pool entries";
        } else if (mutableCodeSegment.getCode().length > 65535) {
            limitName = "code length";
        } else if (codeAttrInfo.getMaxStack() > 65535) {
            limitName = "operand stack size";
        }
        if (limitName != null) {
            throw new LimitExceededException(classInstrumentor.className,
                    fullName, limitName);
        }

        mutableCodeSegment.updateCodeAttrInfo(codeAttrInfo);
    }

    /**
     * Walks the instructions, writes location objects and calls needed methods
     * in the manager.
     */
    private void createInstrumentedInstructionVector() throws IOException,
            BytecodeSurpriseException {
        // create() calls in this pass parse instruction text, so the string factory is set before
        // anything is emitted.
        mutableCodeSegment.setInstructionFactory(new StringInstructionFactory());
        try {
            // MethodWrapOptions is built first because it decides thread and synchronization
            // wrapping, clears the synchronized flag, and is reused by MethodExitCommands.
            MethodWrapOptions methodWrapOptions = new MethodWrapOptions();
            MethodExitCommands methodExitCommands = new MethodExitCommands(
                    methodWrapOptions);
            // The order prologue, body, handler matters: the handler's range starts at the
            // prologue's tag and ends at the handler, so it covers every copied body instruction.
            instrumentMethodBegin(methodWrapOptions);

            assert !inInstrumentationExclusion;
            instrumentMethodBody(methodExitCommands);
            // An unmatched disable() reached the end of the method; it is reported as a warning
            // and the flag is cleared before the handler is added.
            if (inInstrumentationExclusion) {
                classInstrumentor.warnings.add(new StringBuffer().append(
                        classInstrumentor.className).append(' ').append(
                        fullName).append(
                        ": Instrumentation is left disabled"
                                + " at the end of the method, enabling it")
                        .toString());
                inInstrumentationExclusion = false;
            }
            addUncaughtExceptionHandler(methodExitCommands);
        } catch (InstructionFormatException ex) {
            // Instruction text is built in this class, so a parse failure is rethrown unchecked.
            throw new RuntimeException("instrumentation error: ", ex);
        }
    }

    /**
     * Returns a string representation of the lines of a basic block firstIndex.
     * to firstIndexOfNextBlock-1
     */
    private String getBlockLines(int blockFirstIndex) {
        int methodBeginLine = mutableCodeSegment.getLineNumber(blockFirstIndex);
        boolean blockFirstInstructionIsBranch = InstructionType
                .isBranch(origInstructionVector[blockFirstIndex]);

        // A negative line means no line information; the asserts below check that all instructions
        // in the block agree.
        boolean hasLines = methodBeginLine >= 0;

        SortedSet blockLines;
        if (hasLines) {
            blockLines = new TreeSet();
            blockLines.add(new Integer(methodBeginLine));
        } else {
            blockLines = null;
        }

        int numInst = mutableCodeSegment.getNumInstructions();
        // Scans the original instructions, so block bounds come from the unmodified code;
        // pseudo-instructions neither end a block nor add a line.
        for (int index = blockFirstIndex + 1; index < numInst; index++) {
            BaseInstruction instruction = origInstructionVector[index];

            if (!isRealInstruction(instruction)) {
                // ignore the instruction;
                continue;
            }
            // The flag carries whether the previous real instruction branches, so the instruction
            // after a branch starts a new block and ends this one.
            if (isBasicBlockEntry(instruction.getTag(),
                    blockFirstInstructionIsBranch)) {
                break;
            }

            int line = mutableCodeSegment.getLineNumber(index);
            if (hasLines) {
                assert line >= 0;
                blockLines.add(new Integer(line));
            } else {
                assert line < 0;
            }
            blockFirstInstructionIsBranch = InstructionType
                    .isBranch(instruction);
        }
        return hasLines ? NumSetUtils.numSetToString(blockLines) : UNKNOWN_LINES;
    }

    /**
     * Location text used when the block has no line information.
     */
    private static final String UNKNOWN_LINES = "-1";

    /**
     * One extra operand slot for the synchronization object loaded for a synchronized method.
     */
    private static final int MONITOR_ENTER_EXIT_STACK_ADDITION = 1;

    /**
     * Emits the prologue in this order: thread begin call, explicit monitor enter for a
     * synchronized method, method entry call, the tagged nop that starts the catch-all range, then
     * the entry call for the first basic block. Because the tag follows the monitor enter, an
     * exception thrown before the lock is taken is outside the handler's range.
     */
    private void instrumentMethodBegin(MethodWrapOptions options)
            throws IOException, InstructionFormatException {
        if (options.threadBeginProgramLocation != null) {
            addInstructions(getThreadBegin(options.threadBeginProgramLocation),
                    null);
        }

        // For a synchronized method the object pushed by these commands is consumed by
        // monitorenter, bare or inside the instrumented sequence.
        if (options.loadSynchObjectCommands != null) {
            addInstructions(options.loadSynchObjectCommands, null);

            List fullMonitorEnter = null;
            final LocationAndInstFlag enterLocationAndInstFlag = concurrentLocation(options.methodFirstLine);
            if (enterLocationAndInstFlag.shouldInst) {
                fullMonitorEnter = monitorEnterOrExit(
                        enterLocationAndInstFlag.location, true);
            }
            // The instrumented sequence asks for 2 extra slots, the bare monitorenter for 1.
            if (fullMonitorEnter != null) {
                addInstructions(fullMonitorEnter, null);
                addingToStack(2);
            } else {
                addingToStack(MONITOR_ENTER_EXIT_STACK_ADDITION);
                addInstruction("monitorenter", null);
            }
        }

        final LocationAndInstFlag locationAndInstFlag = concurrentLocation(options.methodFirstLine);

        // Entry is reported only when that option is registered and the filter accepts the
        // location; the location is then also written to methodWriter.
        if (Registrar.hasRegistered(3) && locationAndInstFlag.shouldInst) {
            addInstructions(methodEntry(locationAndInstFlag.location), null);
            methodWriter.writeTask(locationAndInstFlag.location);
        }

        // This nop carries METHOD_BEGIN_TAG and marks the start of the catch-all exception range
        // added at the end.
        addInstruction("nop", METHOD_BEGIN_TAG);

        // The first block starts at index 0 and its entry call is emitted here in the prologue,
        // after the tag.
        final LocationAndInstFlag blockLocationAndInstFlag = basicBlockLocation(0);

        if (Registrar.hasRegistered(4) && blockLocationAndInstFlag.shouldInst) {
            addInstructions(basicBlock(blockLocationAndInstFlag.location), null);
        }
    }

    /**
     * Returns the largest line number of any instruction, not the line of the last one, and -1
     * when no instruction has a line; used as the location of a synchronized method's monitor
     * exit.
     */
    private int getMethodLastLine() {
        int lastLine = -1;
        for (int i = mutableCodeSegment.getNumInstructions() - 1; i >= 0; i--) {
            int instrLine = mutableCodeSegment.getLineNumber(i);
            if (instrLine > lastLine) {
                lastLine = instrLine;
            }
        }
        return lastLine;
    }

    /**
     * Adds the uncaught exeption handler and exception table entry for it.
     */
    private void addUncaughtExceptionHandler(MethodExitCommands methodExitCommands)
            throws IOException, InstructionFormatException,
            BytecodeSurpriseException {
        // The handler is appended after the body, so the last emitted instruction must be of one
        // of the accepted types; anything else raises BytecodeSurpriseException with that
        // instruction's text.
        BaseInstruction lastInstruction = (BaseInstruction) instrumentedInstructionVector
                .get(instrumentedInstructionVector.size() - 1);
        int instructionType = InstructionType.getType(lastInstruction);
        if (!(instructionType == 0
                || instructionType == 1 || instructionType == 12)) {
            throw new BytecodeSurpriseException(lastInstruction.toString());
        }
        // The caught throwable is kept in local 1 while the exit commands run with line -2, then
        // reloaded and rethrown, so an exception leaving the method still gets the exit
        // notification, monitor exit and thread end.
        addInstruction("astore_1", UE_HANDLER_TAG);
        methodExitCommands.addCommandsTo(instrumentedInstructionVector, -2);
        addInstruction("aload_1", null);
        addInstruction("athrow", null);
        // The range runs from METHOD_BEGIN_TAG up to the handler, with the handler at
        // UE_HANDLER_TAG and the catch type given as "all".
        mutableCodeSegment.createExceptionBlock(METHOD_BEGIN_TAG,
                UE_HANDLER_TAG, UE_HANDLER_TAG, "all");

        // One stack slot for the throwable on handler entry; locals must reach at least 2 for
        // local 1, e.g. an original maxLocals of 1 requests 1 more, while 3 gives a negative
        // request that changes nothing.
        addingToStack(1);
        usingLocals(2 - codeAttrInfo.getMaxLocals());
    }

    private void addInstruction(String toParse, String tag)
            throws InstructionFormatException {
        addInstructionTo(toParse, instrumentedInstructionVector, tag);
    }

    private void addInstructions(List toParse, String tag)
            throws InstructionFormatException {
        addInstructionsTo(toParse, instrumentedInstructionVector, tag);
    }

    /**
     * Add instructions from
     * 
     * @param toParse
     *            to
     * @param instructions
     * 
     * @param tag
     *            if not null, it is added to the first instruction
     * @throws InstructionFormatException
     */
    void addInstructionsTo(List toParse, List instructions, String tag)
            throws InstructionFormatException {
        // toParse must hold at least one command since the first next() is unconditional; only the
        // first new instruction gets the tag, so a jump to the tag runs the whole sequence.
        Iterator it = toParse.iterator();
        addInstructionTo((String) it.next(), instructions, tag);
        while (it.hasNext()) {
            addInstructionTo((String) it.next(), instructions, null);
        }
    }

    void addInstructionTo(String toParse, List instructions, String tag)
            throws InstructionFormatException {
        // The new instruction comes straight from parsing, so it carries no tag until one is set
        // here.
        BaseInstruction newInstruction = mutableCodeSegment.create(toParse);
        assert newInstruction.getTag() == null;
        if (tag != null) {
            assert tag.length() > 0;
            newInstruction.setTag(tag);
        }
        instructions.add(newInstruction);
    }

    /**
     * Returns an instruction that does nothing and has the argument tag.
     * 
     * @param tag
     * @return BaseInstruction
     * @throws InstructionFormatException
     */
    private BaseInstruction getTagInstruction(String tag)
            throws InstructionFormatException {
        // A nop keeps a tag in place when its instruction is dropped, so branches and handlers
        // that refer to the tag still resolve.
        BaseInstruction nopInstruction = mutableCodeSegment.create("nop");
        nopInstruction.setTag(tag);
        return nopInstruction;
    }

    /**
     * Nested disable() calls are not counted: a second one only warns, and a single enable() then
     * ends the exclusion.
     */
    private void startExclusion(int locationLine) {
        if (inInstrumentationExclusion) {
            classInstrumentor.warnings
                    .add(new StringBuffer()
                            .append(classInstrumentor.sourceFile)
                            .append(':').append(locationLine).append(
                                    ": redundant call " + "to Instrumentation."
                                            + "disable"
                                            + "(), ignored").toString());
        } else {
            inInstrumentationExclusion = true;
        }
    }

    /**
     * An enable() outside an exclusion only adds a warning with the source file and line.
     */
    private void finishExclusion(int locationLine) {
        if (!inInstrumentationExclusion) {
            classInstrumentor.warnings
                    .add(new StringBuffer()
                            .append(classInstrumentor.sourceFile)
                            .append(':').append(locationLine)
                            .append(
                                    ": redundant call to Instrumentation."
                                            + "enable"
                                            + "(), ignored").toString());
        } else {
            inInstrumentationExclusion = false;
        }
    }

    /**
     * Removes instruction or preserves its tag if it has one.
     * 
     * @param index
     * @throws InstructionFormatException
     */
    private void removeInstrRetainTag(int index)
            throws InstructionFormatException {
        // Removing an untagged instruction shifts later indexes down by one, while a tagged one is
        // replaced in place by a nop and the list keeps its size.
        String tag = ((BaseInstruction) instrumentedInstructionVector
                .get(index)).getTag();
        if (tag == null) {
            instrumentedInstructionVector.remove(index);
        } else {
            BaseInstruction guardInstruction = getTagInstruction(tag);
            instrumentedInstructionVector.set(index, guardInstruction);
        }
    }

    /**
     * Says if the entrance to the instruction is a basic block entrance.
     * 
     * @param tag
     *            if not-null, the instruction is a branch target at that tag
     * @param lastInstructionIsBranch
     *            true if the previous instruction is a branch instruction
     * @return boolean
     */
    private boolean isBasicBlockEntry(String tag, boolean lastInstructionIsBranch) {
        // E.g. the instruction after any branch, or one whose tag is in branchTargetTags, starts a
        // block; a tagged instruction that is not a recorded target does not.
        return lastInstructionIsBranch || (tag != null && isBranchTarget(tag));
    }

    /**
     * Adds instrumented copies of the original instructions to
     * instrumentedInstructionVector
     */
    private void instrumentMethodBody(MethodExitCommands methodExitCommands)
            throws InstructionFormatException, IOException,
            BytecodeSurpriseException {
        int numOrigInst = origInstructionVector.length;

        boolean originalInstructionIsBasicBlockEntry = false;

        // For a constructor, the instructions up to the first invokespecial were already copied
        // unchanged by skipInvokeSpecial.
        for (int index = skipInvokeSpecial(); index < numOrigInst; index++) {
            BaseInstruction instruction = origInstructionVector[index];

            if (!isRealInstruction(instruction)) {
                // pseudo-instructions are copied unchanged
                instrumentedInstructionVector.add(instruction);
                continue;
            }

            // -2 is reserved for the uncaught-exception exit, so a real instruction must never
            // report it.
            int locationLine = mutableCodeSegment.getLineNumber(index);
            assert locationLine != -2;
            InstructionInstrumentor instructionInstrumentor = new InstructionInstrumentor(
                    this, instruction, locationLine);

            // The tag is taken off the original and put on the first instruction emitted for it,
            // so a jump here also runs the inserted block-entry call and other added code.
            String tag = instruction.getTag();
            instruction.setTag(null);

            String instrumentationMethod = instructionInstrumentor
                    .getInstrumentationMethod();

            // Collects everything emitted for this one original instruction before it is appended.
            List newInstructions = new LinkedList();
            // No block-entry call is inserted while instrumentation is disabled.
            if (!inInstrumentationExclusion
                    && isBasicBlockEntry(tag,
                            originalInstructionIsBasicBlockEntry)) {
                final LocationAndInstFlag blockLocationAndInstFlag = basicBlockLocation(index);
                if (Registrar.hasRegistered(4) && blockLocationAndInstFlag.shouldInst) {
                    addInstructionsTo(basicBlock(blockLocationAndInstFlag.location),
                            newInstructions, null);
                }
            }
            // Exit commands precede each return and are added even inside a disabled region; the
            // return itself is copied as is.
            if (instructionInstrumentor.isReturn()) {
                methodExitCommands.addCommandsTo(newInstructions,
                        locationLine);
                newInstructions.add(instruction);
            } else if (instrumentationMethod != null) {
                // The disable() or enable() call itself is not copied; only the exclusion flag
                // changes.
                if (instrumentationMethod
                        .equals("disable")) {
                    startExclusion(locationLine);
                } else {
                    assert instrumentationMethod
                            .equals("enable");
                    finishExclusion(locationLine);
                }
            } else {
                // Inside an exclusion the instruction is copied without changes.
                if (inInstrumentationExclusion) {
                    newInstructions.add(instruction);
                } else {
                    newInstructions.addAll(instructionInstrumentor
                            .getNewInstructions());
                    // When InstructionInstrumentor replaced a constructor call, the earlier
                    // new/dup pair for that class is removed from the emitted list.
                    String replacedConstructorClass = instructionInstrumentor
                            .getReplacedConstructorClass();
                    if (replacedConstructorClass != null) {
                        deleteInstructionBeforeConstructor(replacedConstructorClass);
                    }
                }
            }

            if (tag != null) {
                // The tag is moved to a guard instruction.
                if (newInstructions.isEmpty()) {
                    final BaseInstruction nopInstruction = getTagInstruction(tag);
                    newInstructions.add(nopInstruction);
                } else {
                    final BaseInstruction instruction2 = (BaseInstruction) newInstructions
                            .get(0);
                    instruction2.setTag(tag);
                }
            }
            instrumentedInstructionVector.addAll(newInstructions);

            // Records whether this instruction branches, so the next real instruction starts a
            // basic block.
            originalInstructionIsBasicBlockEntry = instructionInstrumentor
                    .isBranch();
        }
    }

    /**
     * For a constructor, copies instructions unchanged up to and including the first invokespecial
     * and returns the index after it; other methods start at 0. A constructor with no
     * invokespecial raises BytecodeSurpriseException.
     */
    private int skipInvokeSpecial() throws BytecodeSurpriseException {
        if (fullName.startsWith("<init>(")) {
            for (int index = 0; index < origInstructionVector.length; index++) {
                BaseInstruction instruction = origInstructionVector[index];
                instrumentedInstructionVector.add(instruction);
                // 183 is invokespecial: <init> calls super();
                if (instruction.getOpCode() == 183) {
                    return index + 1;
                }
            }
            throw new BytecodeSurpriseException();
        } else {
            return 0;
        }
    }

    /**
     * E.g. for class a.B it looks for a dup right after an instruction whose text ends in "new
     * a.B", scanning from the end so the nearest pair is taken; no such pair raises
     * BytecodeSurpriseException.
     */
    private void deleteInstructionBeforeConstructor(String className)
            throws InstructionFormatException, BytecodeSurpriseException {
        /*
         * Go back, find the last dup whose previous instruction is new of the
         * class name, and remove both.
         */
        String newClassname = new StringBuffer().append("new ").append(
                className).toString();
        for (int i = instrumentedInstructionVector.size() - 1; i >= 0; i--) {
            // 89 is dup
            if (((BaseInstruction) instrumentedInstructionVector.get(i))
                    .getOpCode() == 89) {
                if (((BaseInstruction) instrumentedInstructionVector.get(i - 1))
                        .toString().trim().endsWith(newClassname)) {
                    // The dup is removed before the new so that index i - 1 still points at the
                    // new after the first removal.
                    removeInstrRetainTag(i);
                    removeInstrRetainTag(i - 1);
                    return;
                }
            }
        }
        throw new BytecodeSurpriseException();
    }

    /**
     * Builds a location from a single line and asks writeInstrumentedTask whether to instrument
     * it; each call consults the filter again, even for the same line.
     */
    LocationAndInstFlag concurrentLocation(int line) throws IOException {
        String location = classInstrumentor.locator.location(Integer
                .toString(line));
        boolean shouldInstrument = classInstrumentor.instAction.writeInstrumentedTask(location);

        return new LocationAndInstFlag(location, shouldInstrument);
    }

    /**
     * Unlike concurrentLocation, also writes an accepted location to blockWriter, whether or not
     * the block-entry option is registered.
     */
    LocationAndInstFlag basicBlockLocation(int blockFirstIndex) throws IOException {
        String location = classInstrumentor.locator
                .location(getBlockLines(blockFirstIndex));

        boolean shouldInstrument = classInstrumentor.instAction
                    .writeInstrumentedTask(location);
        if (shouldInstrument) {
            blockWriter.writeTask(location);
        }
        return new LocationAndInstFlag(location, shouldInstrument);
    }

    /**
     * Computes the tags that are referenced by branch instructions for control
     * flow and by exception handlers.
     * 
     * @return Set
     * @throws BytecodeSurpriseException
     */
    private Set computeBranchTargetTags() throws BytecodeSurpriseException {
        // Parses the text form of instructions: for the first two accepted types the tag follows
        // the first space, e.g. "abc TAG_7" has its first space at 3 and yields TAG_7; a first
        // space before index 3 or a tag not starting with "TAG_" raises BytecodeSurpriseException.
        Set result = new HashSet();
        for (int i = 0; i < origInstructionVector.length; i++) {
            BaseInstruction instruction = origInstructionVector[i];
            int instructionType = InstructionType.getType(instruction);

            if (instructionType == 2
                    || instructionType == 1) {
                final String instructionString = instruction.toString().trim();
                final int firstSpace = instructionString.indexOf(' ');
                if (firstSpace < 3) {
                    throw new BytecodeSurpriseException(instructionString);
                }

                final String tag = instructionString
                        .substring(firstSpace + 1);
                if (tag.startsWith("TAG_")) {
                    result.add(tag);
                } else {
                    throw new BytecodeSurpriseException(instructionString);
                }
            } else if (instructionType == 13) {
                final String instructionString = instruction.toString().trim();
                // E.g. "op TAG_1 (0 TAG_2)" splits into four tokens and yields TAG_1 and TAG_2;
                // tokens not ending in ")" are skipped, and tags[1] is added without the prefix
                // check.
                final String[] tags = instructionString.split(" ");
                if (tags.length < 3) {
                    throw new BytecodeSurpriseException(instructionString);
                }
                result.add(tags[1]);
                for (int tagIndex = 2; tagIndex < tags.length; tagIndex++) {
                    if (tags[tagIndex].endsWith(")")) {
                        final String tag = tags[tagIndex].substring(0,
                                tags[tagIndex].length() - 1);
                        if (tag.startsWith("TAG_")) {
                            result.add(tag);
                        } else {
                            throw new BytecodeSurpriseException(
                                    instructionString);
                        }
                    }
                }
            }
        }
        // Exception handler starts count as targets too, so each handler begins a basic block.
        int numExceptions = mutableCodeSegment.getNumExceptions();
        for (int i = 0; i < numExceptions; i++) {
            CodeAttrInfo.ExceptionInfo exceptionInfo = mutableCodeSegment
                    .getException(i);
            result.add(mutableCodeSegment.getTag(exceptionInfo.getHandler()));
        }
        return result;
    }

    /** returns true if this is not a pseudo-instruction */
    private static boolean isRealInstruction(BaseInstruction instruction) {
        return instruction.getOpCode() < 254;
    }

    boolean isBranchTarget(String tag) {
        return branchTargetTags.contains(tag);
    }

    /**
     * E.g. name foo with parameters int and java.lang.String gives "foo(int,java.lang.String)",
     * and no parameters give "foo()"; the run and main name constants are compared against this
     * form.
     */
    private static String getFullName(MethodInfo methodInfo) {
        StringBuffer result = new StringBuffer(methodInfo.getName());
        result.append('(');
        String[] params = methodInfo.getParams();
        int paramLength = params.length;
        for (int index = 0; index <= paramLength - 2; index++) {
            result.append(params[index]).append(',');
        }
        if (params.length > 0) {
            result.append(params[paramLength - 1]);
        }

        result.append(')');

        return result.toString();
    }

    /**
     * increases maxStack by delta (if it increases the maximal such addition)
     */
    void addingToStack(int delta) {
        if (delta > maxStackAddition) {
            maxStackAddition = delta;
        }
    }

    /**
     * increases maxLocalsAddition by delta (if it increases the maximal such
     * addition)
     */
    void usingLocals(int delta) {
        if (delta > maxLocalsAddition) {
            maxLocalsAddition = delta;
        }
    }

    private List getCheckClassInstrumentation(String className) {
        addingToStack(1);
        return Arrays.asList(new String[] {
                InstructionInstrumentor.getLoadStringCommand(className),
                ManagerInvocation
                        .getManagerInvokeMethod("checkClassName(java.lang.String)") });
    }

    private List getThreadBegin(String programLocation) {
        return getStringOnlyInst(programLocation, "threadBegin");
    }

    private String getThreadEnd() {
        return ManagerInvocation.getManagerInvokeMethod("threadEnd()");
    }

    private List methodEntry(String worldWideLocation) {
        return getStringOnlyInst(worldWideLocation,
                "methodEntry");
    }

    private List basicBlock(String worldWideLocation) {
        return getStringOnlyInst(worldWideLocation,
                "basicBlockEntry");

    }

    /**
     * Emits two instructions, pushing the location string and then calling the manager method that
     * takes one String, e.g. "basicBlockEntry(java.lang.String)"; the string needs one extra stack
     * slot.
     */
    List getStringOnlyInst(String worldWideLocation, String pointTypeName) {
        addingToStack(1);
        return Arrays.asList(new String[] {
                InstructionInstrumentor.getLoadStringCommand(worldWideLocation),
                ManagerInvocation.getManagerInvokeMethod(pointTypeName
                        + "(java.lang.String)") });
    }

    /**
     * Pairs a location string with the filter's decision, so callers can both record the location
     * and test whether to instrument it.
     */
    static class LocationAndInstFlag {
        final String location;

        final boolean shouldInst;

        LocationAndInstFlag(String location, boolean shouldInst) {
            this.location = location;
            this.shouldInst = shouldInst;
        }
    }

    /**
     * Returns a list of commands needed to instrument a monitor enter or exit.
     * As side effects may write a task and increment a stack.
     * 
     * @param location0
     *            the program location
     * @param beginInst
     *            true if we the program location is monitor enter, else
     *            false(monitor exit)
     * 
     * @return null if no instructions (other than the actual monitor
     *         enter/exit) are needed.
     * @throws IOException
     */
    List monitorEnterOrExit(String location0, boolean beginInst)
            throws IOException {
        // With both options on, the order is: push location, call the before method, dup, the
        // monitor instruction, push location, call the after method.
        final List instructions = new LinkedList();
        boolean needAdditionalInstruments = false;
        boolean covAction;
        boolean managerAction;
        String enterOrExitInstruction;

        if (beginInst) {
            covAction = Registrar.hasRegistered(7);
            managerAction = Registrar.hasRegistered(8);
            enterOrExitInstruction = "monitorenter";

            if (covAction) {
                // Enter coverage tasks are written here at instrumentation time; the exit branch
                // has no such step.
                SynchCoverage.writeTasks(location0, synchWriter, 0);
            }
        } else {
            covAction = Registrar.hasRegistered(9);
            managerAction = Registrar.hasRegistered(10);
            enterOrExitInstruction = "monitorexit";
        }

        if (covAction) {
            instructions.add(InstructionInstrumentor
                    .getLoadStringCommand(location0));
            instructions.add(ManagerInvocation.getManagerInvokeMethod(
                    getManagerMonitorMethod(beginInst, true),
                    "java.lang.Object"));
            needAdditionalInstruments = true;
        }

        if (managerAction) {
            instructions.add("dup");
            needAdditionalInstruments = true;
        }

        instructions.add(enterOrExitInstruction);

        if (managerAction) {
            instructions.add(InstructionInstrumentor
                    .getLoadStringCommand(location0));
            instructions.add(ManagerInvocation
                    .getManagerInvokeMethod(getManagerMonitorMethod(beginInst,
                            false)));
            needAdditionalInstruments = true;
        }

        // Returns null when neither option is registered, so callers fall back to the bare monitor
        // instruction.
        if (needAdditionalInstruments) {
            addingToStack(1);
            return instructions;
        } else {
            return null;
        }
    }

    private static String getManagerMonitorMethod(boolean beginInst,
            boolean before) {
        // E.g. (true, false) gives "afterMonitorEnter(java.lang.Object,java.lang.String)" and
        // (false, true) gives "beforeMonitorExit(java.lang.Object,java.lang.String)".
        return new StringBuffer(before ? "before" : "after").append("Monitor")
                .append(beginInst ? "Enter" : "Exit").append(
                        "(java.lang.Object,java.lang.String)").toString();
    }

    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError with the
     * original as its cause.
     */
    static Class class$(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /*
     * Commands added before each method exit: method-exit notification, the
     * monitor exit of a synchronized method and the thread end.
     */
    private class MethodExitCommands {
        /**
         * Object-loading commands followed by the monitor exit of a synchronized method; null
         * otherwise.
         */
        final LinkedList monitorExitCall;

        /**
         * Set only when a thread begin location was chosen and that thread option is registered.
         */
        final String threadEndCall;

        /**
         * @param methodWrapOptions
         * @throws IOException
         */
        MethodExitCommands(MethodWrapOptions methodWrapOptions)
                throws IOException {
            if (methodWrapOptions.threadBeginProgramLocation != null
                    && Registrar.hasRegistered(2)) {
                threadEndCall = getThreadEnd();
            } else {
                threadEndCall = null;
            }
            if (methodWrapOptions.loadSynchObjectCommands != null) {
                monitorExitCall = new LinkedList();
                monitorExitCall.addAll(methodWrapOptions.loadSynchObjectCommands);
                // The monitor exit is located at the method's largest line number.
                int methodLastLine = getMethodLastLine();
                List fullMonitorExit = null;
                final LocationAndInstFlag exitLocationAndInstFlag = concurrentLocation(methodLastLine);
                if (exitLocationAndInstFlag.shouldInst) {
                    fullMonitorExit = monitorEnterOrExit(
                            exitLocationAndInstFlag.location, false);
                }
                if (fullMonitorExit != null) {
                    monitorExitCall.addAll(fullMonitorExit);
                    // The instrumented sequence asks for 2 extra slots, the bare monitorexit for
                    // 1, matching the enter side.
                    addingToStack(MONITOR_ENTER_EXIT_STACK_ADDITION + 1);
                } else {
                    monitorExitCall.add("monitorexit");
                    addingToStack(MONITOR_ENTER_EXIT_STACK_ADDITION);
                }
            } else {
                monitorExitCall = null;
            }
        }

        /**
         * @param addTo
         * @param returnLine
         *            -1 for method of unknown line, and -2 for uncaught
         *            exception.
         * @throws IOException
         */
        void addCommandsTo(List addTo, int returnLine) throws IOException,
                InstructionFormatException {
            // The exit location uses the return's line, -1 when unknown or -2 on the
            // uncaught-exception path, which also tells beforeMethodExit that the exit is by
            // exception.
            final LocationAndInstFlag locationAndInstFlag = concurrentLocation(returnLine);

            if (Registrar.hasRegistered(27) && locationAndInstFlag.shouldInst) {
                addInstructionsTo(InstructionInstrumentor.beforeMethodExit(
                        locationAndInstFlag.location, returnLine == -2,
                        MethodInstrumentor.this), addTo, null);
            }
            // The order is exit notification, monitor exit, then thread end.
            if (monitorExitCall != null) {
                addInstructionsTo(monitorExitCall, addTo, null);
            }
            if (threadEndCall != null) {
                addInstructionTo(threadEndCall, addTo, null);
            }
        }
    }

    /**
     * Decides once per method what wraps the body: the first line, the thread-begin location and
     * the commands that load the synchronization object.
     */
    private class MethodWrapOptions {
        final int methodFirstLine;

        final String threadBeginProgramLocation;

        final List loadSynchObjectCommands;

        /**
         * Says whether the method is a thread's run() or a program's main().
         * 
         * @throws BytecodeSurpriseException
         */
        boolean isThreadMainMethod(int accessFlags)
                throws BytecodeSurpriseException {
            // In a thread class, run() without a public, non-static, void signature is rejected
            // with BytecodeSurpriseException; otherwise only a public static void
            // main(java.lang.String[]) qualifies.
            boolean methodResultIsVoid = methodInfo.getReturnType().equals(
                    "void");
            boolean methodStatic = Access.isStatic(accessFlags);
            boolean methodPublic = Access.isPublic(accessFlags);

            if (classInstrumentor.isThreadClass
                    && fullName.equals(RUN_METHOD_FULL_NAME)) {
                if (methodResultIsVoid && !methodStatic && methodPublic) {
                    return true;
                } else {
                    throw new BytecodeSurpriseException(
                            "run() with surprising modifiers");
                }
            } else {
                return fullName.equals(MAIN_METHOD_FULL_NAME)
                        && methodResultIsVoid && methodStatic && methodPublic;
            }
        }

        /**
         * @throws IOException
         */
        MethodWrapOptions() throws BytecodeSurpriseException, IOException {
            assert mutableCodeSegment.getNumInstructions() > 0;
            // Taken from instruction 0, so it may be negative when there is no line table.
            methodFirstLine = mutableCodeSegment.getLineNumber(0);
            final int accessFlags = methodInfo.getAccess();
            if (isThreadMainMethod(accessFlags)) {
                final LocationAndInstFlag threadEndLocationAndInstFlag = concurrentLocation(methodFirstLine);

                // A thread begin location is kept when either thread option is registered and the
                // filter accepts it.
                if ((Registrar.hasRegistered(1) || Registrar.hasRegistered(2))
                        && threadEndLocationAndInstFlag.shouldInst) {
                    threadBeginProgramLocation = threadEndLocationAndInstFlag.location;
                } else {
                    threadBeginProgramLocation = null;
                }
            } else {
                threadBeginProgramLocation = null;
            }
            // The synchronized flag is cleared and the locking is done by the explicit
            // monitorenter and monitorexit emitted at entry and at every exit.
            if (Access.isSynchronized(accessFlags)) {
                // 0x20 is ACC_SYNCHRONIZED
                final int accessWithoutSync = accessFlags & ~0x20;
                methodInfo.setAccess(accessWithoutSync);
                loadSynchObjectCommands = new ArrayList(2);
                // A static method locks its class object, loaded by name through Class.forName; an
                // instance method locks the object in local 0.
                if (Access.isStatic(accessFlags)) {
                    loadSynchObjectCommands
                            .add(InstructionInstrumentor
                                    .getLoadStringCommand(classInstrumentor.className));
                    loadSynchObjectCommands
                            .add("invokestatic java.lang.Class java.lang.Class.forName(java.lang.String)");
                } else {
                    loadSynchObjectCommands.add("aload_0");
                }
            } else {
                loadSynchObjectCommands = null;
            }
        }
    }

    /**
     * Compared with the getFullName form, which has no return type.
     */
    private static final String RUN_METHOD_FULL_NAME = "run()";

    private static final String MAIN_METHOD_FULL_NAME = "main(java.lang.String[])";

    static Class methodInstrumentorClass;
}

/*
 * Implements the shared groundwork for actions that instrument one method of a class. The
 * constructor wraps the method's bytecode in a BytecodeContainer and derives its names, first
 * source line, location generator and whether thread begin/end instrumentation applies. Subclasses
 * then do their work in act(). While they scan the method, they call
 * startExclusion/finishExclusion as disable/enable calls appear and query inExclusion(). For
 * constructors, indexAfterSuperCall gives the first instruction after the chained constructor
 * call.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.contest.ListenerType;
import com.ibm.contest.UsageReportSender;
import com.ibm.contest.codelocation.LocationGeneratorForMethod;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.instrumentation.BytecodeSurpriseException;
import com.ibm.contest.instrumentation.OneClassInstrumentor;
import com.ibm.contest.instrumentation.targeting.TargetLocations;
import com.ibm.contest.instrumentation.taskwriting.CoverageDataWritingException;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.utils.Access;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Base class for an instrumentation action on a single method of a class handler.
 * 
 * In case of failure while creating an instance of an Action descendant, a
 * BytecodeSurpriseException is thrown. */
public abstract class Action {
	
	/**
	 * Short unique method name such as "run()" or "main(String[])"; isThreadMainMethod compares it
	 * literally.
	 */
	final String presentationName;
	final BytecodeContainer bytecodeContainer;
	final String methodLocation;
	/**
	 * Static, so it is shared by every Action; compareAndSet lets only the first exclusion ever
	 * seen send the usage report.
	 */
	private static final AtomicBoolean exclusionReported = new AtomicBoolean();
	/**
	 * Per-method flag that is on between a disable call and the next enable call.
	 */
	private boolean inInstrumentationExclusion = false;
	
	final OneClassInstrumentor classHandler;
	/**
	 * True only when a THREAD_BEGIN or THREAD_END listener is registered and the method is a
	 * qualifying run() or main(String[]).
	 */
	final boolean isThreadInstrumentationRequired;
	final int methodFirstLine;
	final TargetLocations targetLocations;
	final LocationGeneratorForMethod locationGenerator;

	/**
	 * Assignment order matters: classHandler, presentationName and methodLocation must be set
	 * before computeIsThreadInstrumentationRequired, because isThreadMainMethod reads all three.
	 */
	Action(MethodData methodData, OneClassInstrumentor classHandler) throws BytecodeSurpriseException {
		presentationName = methodData.uniqueName.getShortName();
		String description = classHandler.className+": "+presentationName;
		MethodInfo cfparseObj = methodData.cfparseObj;

		bytecodeContainer = new BytecodeContainer(cfparseObj, classHandler.constantPool, description);

		this.classHandler = classHandler;

		targetLocations = classHandler.instAction.targetLocations;
		methodLocation = classHandler.classSource+':'+presentationName;
		isThreadInstrumentationRequired = computeIsThreadInstrumentationRequired(cfparseObj);
		// Source line of instruction 0; BytecodeContainer treats a negative line number as
		// unknown.
		methodFirstLine = bytecodeContainer.getSrcLineForInstructionNumber(0);
		locationGenerator = classHandler.locationGenerator.getGeneratorForMethod(presentationName);
	}

	public abstract void act() throws LimitExceededException, BytecodeSurpriseException, CoverageDataWritingException;

	// invoked when discover call to Instrumentation.disable()
	void startExclusion(int lineNumber) {
		// A second disable while already excluding only warns, and the flag stays on.
		if (inInstrumentationExclusion) {
			classHandler.instAction.warningsHandler.warn(
						"Redundant call(s) to Instrumentation.disable(), ignored",
						classHandler.sourceFile+':'+lineNumber);
		}
		else {
			inInstrumentationExclusion = true;
			// Reported once per run no matter how many methods use the disable call.
			if (exclusionReported.compareAndSet(false, true)) {
				UsageReportSender.sendSpecialOpReport("instDisableAPI");
			}
		}
	}
	
	// invoked when discover call to Instrumentation.enable()
	void finishExclusion(int lineNumber) {
		// An enable without a preceding disable only warns and leaves the state unchanged.
		if (!inInstrumentationExclusion) {
			classHandler.instAction.warningsHandler.warn(
					"Redundant call to Instrumentation.enable(), ignored",
					classHandler.sourceFile+':'+lineNumber);
		}
		else {
			inInstrumentationExclusion = false;
		}
	}

	boolean inExclusion() {
		return inInstrumentationExclusion;
	}

	private boolean computeIsThreadInstrumentationRequired(MethodInfo cfparseObj) throws BytecodeSurpriseException {
		// When neither thread listener is registered, the method is never inspected, so a run()
		// with odd modifiers cannot throw here.
		if (!Registrar.isAnyOfRegistered(EnumSet.of(ListenerType.THREAD_BEGIN, ListenerType.THREAD_END))) {
			return false;
		}
		else {
			return isThreadMainMethod(cfparseObj);
		}
	}

	private boolean isThreadMainMethod(MethodInfo cfparseObj) throws BytecodeSurpriseException {
		boolean isVoid = cfparseObj.getReturnType().equals("void");
		int flags = cfparseObj.getAccess();
		boolean isStatic = Access.isStatic(flags);
		boolean isPublic = Access.isPublic(flags);

		// run() is judged only when the class handler requires thread instrumentation, and then
		// its modifiers must be public, non-static and void or construction fails. Otherwise only
		// a public static void main(String[]) qualifies.
		if (classHandler.threadInstrumentationRequired && presentationName.equals("run()")) {
			if (isVoid && !isStatic && isPublic) {
				return true;
			}
			else {
				throw new BytecodeSurpriseException("run() with surprising modifiers", methodLocation);
			}
		}
		else {
			return presentationName.equals("main(String[])") && isVoid && isStatic && isPublic;
		}
	}

	/**
	 * The index after the invokespecial (opcode 183) of super's or this' constructor, before which
	 * nothing is instrumented; 0 for non-constructors. Throws when there is none.
	 */
	int indexAfterSuperCall(boolean isConstructor) throws BytecodeSurpriseException {
		if (!isConstructor) return 0;
		BaseInstruction[] instructions = bytecodeContainer.origInstructions;
		// Objects created (new) in the arguments of super() have constructor calls of their own
		int newObjects = 0;
		// Trace for "new Foo; dup; invokespecial Foo.<init>; invokespecial Bar.<init>": newObjects
		// becomes 1; the first <init> sees 1, not 0, and decrements to 0; the second sees 0 and
		// returns its index+1. The decrement runs only when the opcode and text checks both pass.
		for (int i=0, length=instructions.length; i<length; i++) {
			BaseInstruction instruction = instructions[i];
			if (instruction.getOpCode() == 187) newObjects++;
			else if (instruction.getOpCode() == 183 && instruction.toString().contains(".<init>(")
					&& newObjects-- == 0) {
				return i+1;
			}
		}
		throw new BytecodeSurpriseException("Missing invokespecial", methodLocation);
	}

  /**
   * A null task list means tasks are not being collected, so the entry is dropped.
   */
  static void addTask(List<String> tasks, String additional) {
		if (tasks != null) {
			tasks.add(additional);
		}
	}

}

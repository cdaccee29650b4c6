/*
 * Records coverage tasks for one method by walking its original bytecode once. act() first handles
 * the method's entry (thread begin, monitor enter and exit for synchronized methods, method entry,
 * and the first basic block), then scans the body for basic-block starts, monitorenter
 * instructions and calls of an inherited 'wait'. Each candidate location string comes from
 * locationGenerator and is reported to targetLocations, and a task goes into one of the class
 * handler's block, method or synch holders only when that report says it is targeted. Regions
 * between the disable and enable marker invocations suppress body tasks, and a region still open
 * at the end draws a warning.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.contest.ListenerType;
import com.ibm.contest.TargetMethods;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.coverage.SynchCoverage;
import com.ibm.contest.instrumentation.BytecodeSurpriseException;
import com.ibm.contest.instrumentation.Instrumentation;
import com.ibm.contest.instrumentation.OneClassInstrumentor;
import com.ibm.contest.instrumentation.taskwriting.CoverageDataWritingException;
import com.ibm.toad.cfparse.instruction.BaseInstruction;

import java.util.SortedSet;

public class TaskWriter extends Action {

  private final boolean isSynchronized;
  private final boolean isConstructor;

  public TaskWriter(MethodData mData, OneClassInstrumentor classHandler) throws BytecodeSurpriseException {
    super(mData, classHandler);
    isSynchronized = mData.isSynchronized;
    isConstructor = mData.isConstructor;
  }

  @Override
  public void act() throws LimitExceededException, CoverageDataWritingException, BytecodeSurpriseException {

    writeTasksForMethodBeginAndEnd ();
    addTasksForMethodBody ();
    
    if (inExclusion()) {
      classHandler.instAction.warningsHandler.warn(
          "Instrumentation left disabled at the end of method(s), enabling it",
          classHandler.className  + '.' + presentationName);
    }
  }

  /**
   * Locations are reported here even when no task follows, as for THREAD_BEGIN and
   * BEFORE_MONITOR_EXIT, whose results are discarded.
   */
  private void writeTasksForMethodBeginAndEnd()  throws CoverageDataWritingException {
    if (isThreadInstrumentationRequired)
      reportLocation_getIfTargeted(methodFirstLine, ListenerType.THREAD_BEGIN);

    if (isSynchronized) {
      // A synchronized method enters its monitor at the first line and exits it at the last one
      String enter = reportLocation_getIfTargeted(methodFirstLine, ListenerType.BEFORE_MONITOR_ENTER);
      if (enter != null && Registrar.hasRegistered(ListenerType.BEFORE_MONITOR_ENTER))
        SynchCoverage.addTasks(enter, classHandler.synchTasksHolder, 0);
      reportLocation_getIfTargeted(bytecodeContainer.getProbableLastSourceLine(), ListenerType.BEFORE_MONITOR_EXIT);
    }
    
    String loc = reportLocation_getIfTargeted(methodFirstLine, ListenerType.METHOD_ENTRY);
    if (Registrar.hasRegistered(ListenerType.METHOD_ENTRY) && loc != null)
      addTask(classHandler.methodTasksHolder, loc);

    addBasicBlockTask(0);
  }
  
  /**
   * Reports the location in every case; returns the string only when it is targeted, else null.
   */
  private String reportLocation_getIfTargeted(final int line, ListenerType type)  throws CoverageDataWritingException {
    String locationAsString  = locationGenerator.getForSingleLine(type, line);
    return targetLocations.reportLocationReturnIsTargeted(locationAsString) ? locationAsString : null;
  }
  
  private void addTasksForMethodBody()
          throws  CoverageDataWritingException, BytecodeSurpriseException {
    boolean lastWasBranch = false;

    final BaseInstruction[] origInstructions = bytecodeContainer.origInstructions;
    // As in the instrumentor, a constructor's code before super() has no tasks.
    for (int insnPos = indexAfterSuperCall(isConstructor), origInstructionsLen = origInstructions.length; insnPos < origInstructionsLen; insnPos++) {
      final BaseInstruction origInsn = origInstructions[insnPos];
      // Skipping here also skips the update of lastWasBranch below, so a branch flag carries
      // across entries that are not real instructions.
      if (!BytecodeContainer.isRealInstruction(origInsn))
        continue;
      int srcLine = bytecodeContainer.getSrcLineForInstructionNumber(insnPos);
      assert srcLine != -2;

      final String instructionTag  = origInsn.getTag();

      // A new basic block starts here, unless instrumentation is currently excluded
      if (!inExclusion() && bytecodeContainer.isBasicBlockEntry(instructionTag, lastWasBranch))
          addBasicBlockTask(insnPos);

      final String insnStr  = origInsn.toString().trim();
      final int instType  = InstructionType.getType(origInsn);
      if (insnStr.equals(Instrumentation.DISABLE_INVOCATION_BYTECODE))
        startExclusion(srcLine);
      else if (insnStr.equals(Instrumentation.ENABLE_INVOCATION_BYTECODE))
        finishExclusion(srcLine);
      else if (!inExclusion()) {
        if (instType == InstructionType.MONITORENTER)
          addTasksForMonitorEnter(srcLine);
        else if (instType == InstructionType.NON_INTERFACE_METHOD_INVOCATION) // wait/notify invocation
          addTasksForWait(origInsn, srcLine);
      }

      // Set for every real instruction, markers included; isBasicBlockEntry reads it on the next
      // real instruction.
      lastWasBranch = instType == InstructionType.BRANCH;
    }
  }
  
  private void addBasicBlockTask(int insnPos) throws CoverageDataWritingException {
    final SortedSet<Integer> basicBlockLines = bytecodeContainer.getSourceLinesForBasicBlockBeginningInIndex(insnPos);
    final String basicBlockLocation = locationGenerator.getForBasicBlockLines(basicBlockLines);
    if (targetLocations.reportLocationReturnIsTargeted(basicBlockLocation))
        addTask(classHandler.blockTasksHolder, basicBlockLocation);
  }
  
  
  private void addTasksForMonitorEnter(final int srcLine)  throws CoverageDataWritingException {

    // Unlike the synchronized-method path, nothing is reported when no listener is registered, so
    // the location is not reported at all.
    if(!Registrar.hasRegistered(ListenerType.BEFORE_MONITOR_ENTER))
      return;

    String loc = reportLocation_getIfTargeted(srcLine, ListenerType.BEFORE_MONITOR_ENTER);
    if (loc != null)
      SynchCoverage.addTasks(loc, classHandler.synchTasksHolder, 0);
  }

  private void addTasksForWait(BaseInstruction curInsn,
                               final int srcLine)
          throws BytecodeSurpriseException, CoverageDataWritingException {
    // Returns before anything is reported when the class has no synch task holder.
    if (classHandler.synchTasksHolder == null) return;
    // Only a call of the inherited 'wait' gets a BEFORE_WAIT location and tasks, as in the
    // instrumentor, so that the serial numbers agree.
    InvokedMethod calledMethod = new InvokedMethod(curInsn, methodLocation);
    
    if (!calledMethod.methodName.equals("wait"))
   	  return;
    
    if (classHandler.doesClassDefineMethod(calledMethod))
      return;  // Calling an own (possibly override) method (even if its name/desc is the same)
    TargetMethods.TargetMethod ownerForWaitMethod;
    try  {
      // A ClassNotFoundException is reported for the called class and the call is skipped; a null
      // result means the owner is not a target method, so no location is reported either.
      ownerForWaitMethod = TargetMethods.getFor(calledMethod, classHandler.referredClassesLoader);
    } catch (ClassNotFoundException e) {
      classHandler.instAction.reportClassNotFound(calledMethod.fullClass);
      return;
    }
    if (ownerForWaitMethod == null)
      return;

    String loc = reportLocation_getIfTargeted(srcLine, ListenerType.BEFORE_WAIT);
    if (loc != null)
      SynchCoverage.addTasks(loc, classHandler.synchTasksHolder, 1);
  }

}

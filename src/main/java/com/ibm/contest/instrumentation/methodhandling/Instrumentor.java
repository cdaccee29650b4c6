/*
 * Rewrites one method's bytecode, adding calls to a runtime manager at thread begin, class
 * initialization, method entry, basic-block entries, monitor operations and method exits, each
 * only when its listener is registered and its location is targeted. The constructor precomputes
 * the thread-begin location and the thread-end call, and act then runs a fixed order: method-begin
 * instrumentation, one pass over the original instructions, a catch-all handler carrying the exit
 * calls, and bytecodeCreator.done. All output goes through the shared bytecodeCreator, which also
 * tracks pending labels and extra stack depth. Subclasses hook in through the monitor-enter and
 * synchronized-exit methods, whose base versions add nothing.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.contest.ListenerType;
import com.ibm.contest.ManagerInvocation;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.coverage.SynchCoverage;
import com.ibm.contest.instrumentation.BytecodeSurpriseException;
import com.ibm.contest.instrumentation.OneClassInstrumentor;
import com.ibm.contest.instrumentation.taskwriting.CoverageDataWritingException;
import com.ibm.contest.shared.MutableBool;
import com.ibm.toad.cfparse.instruction.BaseInstruction;

import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

public class Instrumentor extends Action {
  /**
   * Receives every emitted instruction; package-visible so the synchronized-method subclass can
   * add, insert and reserve placeholders in the same stream.
   */
  final BytecodeCreator bytecodeCreator;
  /**
   * Null unless thread instrumentation is required and the method's first-line THREAD_BEGIN
   * location is targeted.
   */
  private final String threadBeginProgramLocation;
  private final boolean isConstructor, isStaticInitializer; 
  /**
   * Null unless a thread-begin location exists and THREAD_END is registered, so thread-end is only
   * emitted where thread-begin was.
   */
  private final String threadEndInstruction;
  /**
   * Extra operand-stack slots reported for each one-string manager call and for each instrumented
   * monitor sequence.
   */
  private static final int MONITOR_ENTER_EXIT_STACK_ADDITION = 1;
  
  /**
   * Pairs a generated location string with whether it is targeted; the string is built even when
   * it is not targeted.
   */
  static class LocationData {
    final String location;
    final boolean targeted;
    
    LocationData(String location, boolean targeted) {
      this.location = location;
      this.targeted = targeted;
    }
  }
  
  public Instrumentor(MethodData methodData, OneClassInstrumentor classHandler) 
                throws BytecodeSurpriseException, CoverageDataWritingException {
    super(methodData, classHandler);
    bytecodeCreator = new BytecodeCreator(bytecodeContainer);
    threadBeginProgramLocation = computeThreadBeginLocation();
    // Needs threadBeginProgramLocation already set, so these two assignments must stay in this
    // order.
    threadEndInstruction = computeThreadEndInstruction(threadBeginProgramLocation != null);
    isConstructor = methodData.isConstructor; 
    isStaticInitializer = methodData.isStaticInitializer; 
  }

  private String computeThreadBeginLocation() throws CoverageDataWritingException {
    if (! isThreadInstrumentationRequired) return null;
    LocationData locationData = concurrentLocation(methodFirstLine, ListenerType.THREAD_BEGIN);
    if (locationData.targeted)
      return locationData.location;
    else
      return null;
  }


  /**
   * Every call reports the location to targetLocations, so calling it registers the location as
   * well as answering whether it is targeted.
   */
  LocationData concurrentLocation(int srcLineNumber, ListenerType listenerId) throws CoverageDataWritingException {
    String location = locationGenerator.getForSingleLine(listenerId, srcLineNumber);
    boolean isTargeted = targetLocations.reportLocationReturnIsTargeted(location);
    return new LocationData(location, isTargeted);
  }

  private static String computeThreadEndInstruction(boolean isThreadBeginSpecified) {
    if (! isThreadBeginSpecified) return null;
    if (!Registrar.hasRegistered(ListenerType.THREAD_END)) return null;
    return ManagerInvocation.getManagerInvokeMethod("threadEnd()");
  }
  
  @Override
  public void act() throws LimitExceededException, CoverageDataWritingException, BytecodeSurpriseException {
    // Begin instrumentation must come first so its code precedes the copied body; the
    // uncaught-exception handler is added only after the body is complete.
    addMethodBeginInstrumentation();
    assert !inExclusion(); 
    instrumentMethodBody();
    // Disable and enable markers may be unbalanced; this only warns, and the exit and handler
    // steps still run.
    if (inExclusion()) classHandler.instAction.warningsHandler.warn(
        "Instrumentation left disabled at the end of method(s), enabling it", 
        classHandler.className+'.'+presentationName);
    addMethodExitToUncaughtException();
    bytecodeCreator.done();
  }
  
  /**
   * Order matters: thread begin, then class init, then the synchronized-method monitor enter, then
   * method entry, so entry events fire after the lock is taken; the basic block at index 0 comes
   * last.
   */
  private void addMethodBeginInstrumentation() throws CoverageDataWritingException {
    addThreadBeginInstrumentation();
    addClassInitInstrumentation();
    addMonitorEnterInstrumentationForSynchMethod(); // empty for non-synchronized methods
    addMethodEntryInstrumentation();
    bytecodeCreator.reservePlaceForMethodBeginTag();
    addInstructionsForBasicBlock();
  }
  
  private void addThreadBeginInstrumentation() {
    if (threadBeginProgramLocation!=null)
      addInstructionsForOneStringManagerMethod(threadBeginProgramLocation, "threadBegin");
  }

  void addInstructionsForOneStringManagerMethod(String singleParamValue, String managerMethodName) {
    // Pushing the string argument needs one extra stack slot, reported before the instructions are
    // added.
    bytecodeCreator.addingToStack(MONITOR_ENTER_EXIT_STACK_ADDITION);
    OneClassInstrumentor.addInstructionsForOneStringManagerMethodTo(
        singleParamValue, managerMethodName, bytecodeCreator);
  }
  
  private void addClassInitInstrumentation() {
    if (isStaticInitializer) 
      if (Registrar.hasRegistered(ListenerType.CLASS_INITIALIZATION))
        classHandler.addStaticInitializerInstrumentationTo(bytecodeCreator);
  }

  void addMonitorEnterInstrumentationForSynchMethod() throws CoverageDataWritingException {
    // do nothing for unsynchronized methods; overriden in SynchMethodInstrumentor
  }
  
  List<String> getInstrumentedMonitorInstructions(int lineNumber, MonitorOp monitorOp) 
          throws CoverageDataWritingException {
    // Each lookup returns null when its listener is unregistered or its location untargeted; if
    // both are null the caller receives null and emits the plain monitor instruction.
    String beforeMonitorLocation = getLocationIfTargeted(lineNumber, monitorOp.beforeType);
    String afterMonitorLocation = getLocationIfTargeted(lineNumber, monitorOp.afterType);
    boolean isBefore = beforeMonitorLocation != null, isAfter = afterMonitorLocation != null;
    if (!isBefore && !isAfter) return null;
    List<String> managerInstructions = new LinkedList<String>();
    // The sequence relies on the before-call leaving the monitor object on the stack, since dup
    // and the monitor instruction follow it.
    if (isBefore) {
      managerInstructions.add(InstructionInstrumentor.getLoadStringCommand(beforeMonitorLocation));
      managerInstructions.add(ManagerInvocation.getManagerInvokeMethod(
                 getManagerMonitorMethod(monitorOp, RelationToEvent.BEFORE), "java.lang.Object"));
    }
    // With an after-call, the object is duplicated so one copy is consumed by the monitor
    // instruction and the other is passed to the after-call.
    if (isAfter) managerInstructions.add("dup");
    managerInstructions.add(monitorOp.origCmd);
    if (isAfter) {
      managerInstructions.add(InstructionInstrumentor.getLoadStringCommand(afterMonitorLocation));
      managerInstructions.add(ManagerInvocation.getManagerInvokeMethod(getManagerMonitorMethod(monitorOp, 
                                                                                               RelationToEvent.AFTER)));
    }
    // Synchronization coverage tasks are recorded only for targeted before-enter locations, not
    // for exits or after-events.
    if (monitorOp == MonitorOp.ENTER && isBefore) SynchCoverage.addTasks(
        beforeMonitorLocation, classHandler.synchTasksHolder, 0); // location-based tasks-related
    bytecodeCreator.addingToStack(MONITOR_ENTER_EXIT_STACK_ADDITION);
    return managerInstructions;
  }
  
  /**
   * For example BEFORE with ENTER yields "beforeMonitorEnter(java.lang.Object,java.lang.String)".
   */
  private String getManagerMonitorMethod(MonitorOp monitorOp, RelationToEvent relationToEvent) {
    return new StringBuilder(relationToEvent == RelationToEvent.BEFORE ? "before" : "after")
                .append("Monitor").append(monitorOp == MonitorOp.ENTER ? "Enter" : "Exit")
                .append("(java.lang.Object,java.lang.String)").toString();
  }
  
  private void addMethodEntryInstrumentation() throws CoverageDataWritingException {
    String methodEntryLocation = getLocationIfTargeted(methodFirstLine, ListenerType.METHOD_ENTRY);
    if (methodEntryLocation!=null) {
      addInstructionsForOneStringManagerMethod(methodEntryLocation, "methodEntry");
      // A targeted method entry also becomes a coverage task in the class's method task holder.
      addTask(classHandler.methodTasksHolder, methodEntryLocation);
    }
  }

  /**
   * Handles the block starting at bytecode index 0; later blocks are handled per instruction in
   * instrumentRealInstruction.
   */
  private void addInstructionsForBasicBlock() throws CoverageDataWritingException {
    if (Registrar.hasRegistered(ListenerType.BASIC_BLOCK)) {
        LocationData locationData = basicBlockLocation(0);
        if (locationData.targeted) addInstructionsForBasicBlock(locationData.location);
    }
  }
  
  private LocationData basicBlockLocation(int bytecodeIndex) 
      throws CoverageDataWritingException {
    SortedSet<Integer> locations = 
      bytecodeContainer.getSourceLinesForBasicBlockBeginningInIndex(bytecodeIndex);
    String location = locationGenerator.getForBasicBlockLines(locations);
    boolean isTargeted = targetLocations.reportLocationReturnIsTargeted(location); 
    // Targeted blocks are recorded as coverage tasks here, so every caller of this method records
    // tasks as a side effect.
    if (isTargeted) addTask(classHandler.blockTasksHolder, location);
    return new LocationData(location, isTargeted); 
  }

  private void addInstructionsForBasicBlock(String basicBlockProgramLocation) {
    addInstructionsForOneStringManagerMethod(basicBlockProgramLocation, "basicBlockEntry");
  }
  
  String getLocationIfTargeted(int srcLineNumber, ListenerType listenerId) 
        throws CoverageDataWritingException {
    // An unregistered listener returns null without reporting any location.
    if (!Registrar.hasRegistered(listenerId) ) return null;
    LocationData locationData = concurrentLocation(srcLineNumber, listenerId);
    if (locationData.targeted) 
      return locationData.location;
    else 
      return null;
  }
  
  private void addMethodExitCommands(int srcLineNumber) throws CoverageDataWritingException {
    List <String> instructions = getMethodExitInstructions(srcLineNumber);
    if (!instructions.isEmpty()) bytecodeCreator.add(instructions);
  }

  private List<String> getMethodExitInstructions(int srcLineNumber) 
                       throws CoverageDataWritingException {
    List <String> instructions = new LinkedList<String>();
    String methodExitLocation = getLocationIfTargeted(srcLineNumber, ListenerType.METHOD_EXIT);
    // The flag is true only for the uncaught-exception path, which passes -2 as its line.
    if (methodExitLocation!=null)
      instructions.addAll(InstructionInstrumentor.beforeMethodExit(
          methodExitLocation, srcLineNumber==-2, this));
    // The base version returns null; the synchronized-method subclass may return monitor exit code
    // here.
    List<String> synchMethodInstructions = getSynchronizedMethodMonitorExitInstructions();
    if (synchMethodInstructions!=null) instructions.addAll(synchMethodInstructions);
    // Thread end goes last, after method exit and any monitor release.
    if (threadEndInstruction != null) instructions.add(threadEndInstruction);
    return instructions;
  }
  
  List<String> getSynchronizedMethodMonitorExitInstructions() throws CoverageDataWritingException {
    return null;
  }
  
  private void instrumentMethodBody() throws CoverageDataWritingException, BytecodeSurpriseException {
    BaseInstruction[] origInstructions = bytecodeContainer.origInstructions;
    // Shared across the loop so each instruction knows whether the one before it was a conditional
    // branch, which decides basic-block entries.
    MutableBool previousInstructionIsBranch = new MutableBool(false);
    // In constructors, instrumentation starts after the call of super's constructor, which
    // skipInvokeSpecial has already copied unchanged.
    int first = skipInvokeSpecial();
    // The catch-all range of a constructor may begin only once super() has run.
    if (isConstructor) bytecodeCreator.reservePlaceForMethodBeginTag();
    for (int i=first, length=origInstructions.length; i<length; i++)
      instrumentInstruction(origInstructions[i], i, previousInstructionIsBranch);
  }
  
  private void instrumentInstruction(BaseInstruction instruction, int intructionNumber, 
                       MutableBool previousInstructionIsBranch) 
                       throws CoverageDataWritingException, BytecodeSurpriseException {
    // Entries that are not real instructions are copied unchanged with no line lookup or
    // instrumentation.
    if (BytecodeContainer.isRealInstruction(instruction)) 
      instrumentRealInstruction(instruction, intructionNumber, previousInstructionIsBranch);
    else
      bytecodeCreator.add(instruction);
  }
  
  private void instrumentRealInstruction(BaseInstruction instruction, int intructionNumber, 
                           MutableBool previousInstructionIsBranch) 
                           throws CoverageDataWritingException, BytecodeSurpriseException {
    int srcLineNumber = bytecodeContainer.getSrcLineForInstructionNumber(intructionNumber);
    // -2 is reserved for the uncaught-exception exit path and must not come from a real
    // instruction.
    assert srcLineNumber != -2;
      
    InstructionInstrumentor instructionInstrumentor = new InstructionInstrumentor(
        this, instruction, srcLineNumber);

    // The label is moved to a pending tag so it lands on the first instruction emitted next,
    // making inserted block or exit calls the jump target instead of being skipped.
    String label = instruction.getTag();
    instruction.setTag(null); // temporarily delete old label
    bytecodeCreator.setPendingTag(label);
    try {
      // A labelled instruction, or one after a branch, starts a basic block; nothing is reported
      // while instrumentation is disabled.
      if (bytecodeContainer.isBasicBlockEntry(label, previousInstructionIsBranch.get())) {
        if (Registrar.hasRegistered(ListenerType.BASIC_BLOCK)) {
          if (!inExclusion()) {
            LocationData locationData = basicBlockLocation(intructionNumber);
            if (locationData.targeted) addInstructionsForBasicBlock(locationData.location);
          }
        }
      }
      // For a return, only exit calls are placed before it; the return itself gets no other
      // instrumentation.
      if (instructionInstrumentor.isReturn()) {
      // don't instrument any other kinds of handling of the original return instruction
        addMethodExitCommands(srcLineNumber);
        bytecodeCreator.add(instruction);  // here label will be committed to this instruction
      }
      else
      if (instructionInstrumentor.isInstDisable()) 
        startExclusion(srcLineNumber);
      else
      if (instructionInstrumentor.isInstEnable()) 
        finishExclusion(srcLineNumber);
      else
      {
        // Inside an excluded region instructions are copied unchanged.
        if (inExclusion())
          bytecodeCreator.add(instruction);
        else{
          instructionInstrumentor.addNewInstructions();
          String newObjectClass = instructionInstrumentor.getReplacedConstructorClass();
          // When a constructor call was replaced, the instruction emitted before it for that class
          // is removed.
          if (newObjectClass != null) bytecodeCreator.deleteInstructionBeforeConstructor(newObjectClass);
        }
      }
    } finally{
      // Committing in finally settles the label even when no instruction was added, as with the
      // disable and enable markers, or when an exception escapes.
      bytecodeCreator.commitPendingTag();
    }
    // Not reached if an exception escaped above, leaving the previous value.
    previousInstructionIsBranch.set(instructionInstrumentor.isBranch());
  }
  
  /**
   * Copies the instructions up to and including the call of super's or this' constructor and
   * returns the index after it; returns 0 for non-constructors.
   */
  private int skipInvokeSpecial() throws BytecodeSurpriseException {
    // Instructions before this index are copied unchanged, so nothing is inserted ahead of the
    // superclass or this constructor call.
    int first = indexAfterSuperCall(isConstructor);
    for (int i=0; i<first; i++) bytecodeCreator.add(bytecodeContainer.origInstructions[i]);
    return first;
  }
  
  private void addMethodExitToUncaughtException() throws BytecodeSurpriseException, 
                                                         CoverageDataWritingException {
    // Passing -2 marks the uncaught-exception path; the handler holds the same exit, monitor
    // release and thread-end calls that each return gets.
    List <String>  instructions = getMethodExitInstructions(-2);
    // When no exit instructions are needed, no handler is added.
    if (instructions.isEmpty()) return;
    bytecodeCreator.addUncaughtExceptionHandler(instructions);
  }
  
}

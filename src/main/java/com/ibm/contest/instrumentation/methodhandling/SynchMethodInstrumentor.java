/*
 * Instruments a synchronized method whose monitor events are targeted by clearing its synchronized
 * flag and emitting explicit monitorenter and monitorexit on the lock object: this, or for static
 * methods the class looked up by name. At method begin the instrumented enter is emitted if
 * targeted; otherwise a placeholder is reserved. At each exit, a targeted monitor exit with no
 * explicit enter yet inserts a plain monitorenter at that placeholder. The internalizedSynch flag
 * carries this state between calls, so once set every later exit releases the lock explicitly. The
 * begin hook must run before any exit so the placeholder exists.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.contest.instrumentation.BytecodeSurpriseException;
import com.ibm.contest.instrumentation.OneClassInstrumentor;
import com.ibm.contest.instrumentation.taskwriting.CoverageDataWritingException;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.utils.Access;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** instruments a synchronized method, moving its synchronization into explicit
 * monitor instructions when monitor events are targeted.
 */
public class SynchMethodInstrumentor extends Instrumentor {
  
  /**
   * Pushes the lock object: this for instance methods, the Class object for static ones.
   */
  private final List<String> loadSynchObjectInstructions;
  private final MethodInfo cfparseObj;
  /**
   * Becomes true once the synchronized flag is cleared and an explicit enter emitted; from then on
   * every exit path must emit a monitorexit.
   */
  private boolean internalizedSynch = false;
  /**
   * Set only when the enter was not instrumented at method begin; used later if an exit needs
   * explicit locking.
   */
  private int placeHolderForMonitorEnter;
  private final int unsynchronizedAccess;
  
  public SynchMethodInstrumentor(MethodData methodData, OneClassInstrumentor classHandler) 
                throws BytecodeSurpriseException, CoverageDataWritingException  {
    super(methodData, classHandler);
    cfparseObj = methodData.cfparseObj;
    int accessCode = cfparseObj.getAccess();
    loadSynchObjectInstructions = computeLoadSynchObjectInstructions(accessCode, this.classHandler.className);
    // Clears ACC_SYNCHRONIZED (0x20); for example public synchronized 0x21 becomes 0x01.
    unsynchronizedAccess = accessCode & ~0x20;
  }

  private static List<String> computeLoadSynchObjectInstructions(int accessCode, String className) {
    List<String> synchObjectInstructions = new ArrayList<String>(2);
    if (Access.isStatic(accessCode)) {
      // Static methods lock the class, so its name is loaded and resolved through Class.forName.
      synchObjectInstructions.add(InstructionInstrumentor.getLoadStringCommand(className));
      synchObjectInstructions.add(
      "invokestatic java.lang.Class java.lang.Class.forName(java.lang.String)");
    } else synchObjectInstructions.add("aload_0");
    return synchObjectInstructions;
  }
  
  @Override
  void addMonitorEnterInstrumentationForSynchMethod() throws CoverageDataWritingException {
    List<String> monitorEnterInstructions = getInstrumentedMonitorInstructions(
        methodFirstLine, MonitorOp.ENTER);
    if (monitorEnterInstructions == null) {
      // The method keeps its synchronized flag here; the position is kept in case an exit later
      // needs an explicit enter inserted before the body.
      placeHolderForMonitorEnter = bytecodeCreator.getPlaceHolder();
      return;
    }
    unsynchronizeMethodDeclaration();
    bytecodeCreator.add(loadSynchObjectInstructions);
    bytecodeCreator.add(monitorEnterInstructions);
    // The lock object is pushed before the instrumented sequence, which stacks at most one more
    // value on top of it.
    bytecodeCreator.addingToStack(2);
    internalizedSynch = true;
  }
     
  private void unsynchronizeMethodDeclaration() {
    cfparseObj.setAccess(unsynchronizedAccess);
  }
  
  @Override
  List<String> getSynchronizedMethodMonitorExitInstructions() 
      throws CoverageDataWritingException {
    List<String> instructions = new LinkedList<String>();
    List<String> monitorExitInstructions = getInstrumentedMonitorInstructions(
        bytecodeContainer.getProbableLastSourceLine(), MonitorOp.EXIT);
    if (monitorExitInstructions == null) {
      // The flag is still set and the JVM handles the lock, so an empty list adds nothing at the
      // exit.
      if (!internalizedSynch) return instructions;
      instructions.addAll(loadSynchObjectInstructions);
      instructions.add("monitorexit");
      // One slot for the pushed lock object.
      bytecodeCreator.addingToStack(1);
    } else {
      // Releasing explicitly requires acquiring explicitly, so the plain enter is inserted at the
      // reserved placeholder first.
      if (!internalizedSynch) convertMonitorEnter(); 
        // convert regular monitorenter instruction before this one
      instructions.addAll(loadSynchObjectInstructions);
      instructions.addAll(monitorExitInstructions);
      bytecodeCreator.addingToStack(2);
    }
    return instructions;
  }
  
  private void convertMonitorEnter() {
    unsynchronizeMethodDeclaration();
    addMonitorEnterInstructions();
    internalizedSynch = true;
  }
  
  private void addMonitorEnterInstructions() {
    List<String> monitorEnterInstructions = getMonitorEnterInstructions();
    // Inserted at the position recorded at method begin, ahead of the body.
    bytecodeCreator.insert(monitorEnterInstructions, placeHolderForMonitorEnter);
  }

  private List<String> getMonitorEnterInstructions() {
    List<String> instructions = new LinkedList<String>();
    instructions.addAll(loadSynchObjectInstructions);
    instructions.add("monitorenter");
    bytecodeCreator.addingToStack(1);
    return instructions;
  }


  
}

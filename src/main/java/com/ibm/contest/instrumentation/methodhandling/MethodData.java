/*
 * Wraps a parsed method with its per-class unique name and flags derived from it. Constructor and
 * static-initializer flags come from the names "<init>" and "<clinit>", and synchronization from
 * the access flags; only isSynchronized can change after construction.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.utils.Access;

public class MethodData {
    public final UniqueMethodNamePerClass uniqueName;
    public final MethodInfo cfparseObj;
    final boolean isConstructor;
    public final boolean isStaticInitializer;
    public boolean isSynchronized;
    
    public MethodData(MethodInfo cfparseObj, String className) {
      this.cfparseObj = cfparseObj;
      uniqueName = new UniqueMethodNamePerClass(cfparseObj, className);
      String methodName = cfparseObj.getName();
      this.isConstructor = methodName.equals("<init>");
      this.isStaticInitializer = methodName.equals("<clinit>");
      this.isSynchronized = Access.isSynchronized(cfparseObj.getAccess());
    }
}

/*
 * Collects the methods of one class file. The unique name of every method goes into a set used by
 * contains, but only methods with a Code attribute and without the bridge flag go into the list
 * that iteration yields. After collecting, makeShortNamesUnique lengthens clashing short names in
 * pairs until a full pass finds no clash. If a clash cannot be resolved, a
 * ClassBytecodeSurpriseException is thrown, so the class is left as it is. hasStaticInitializer is
 * computed over every method, including those without code.
 */
package com.ibm.contest.instrumentation;

import com.ibm.contest.instrumentation.methodhandling.MethodData;
import com.ibm.contest.instrumentation.methodhandling.UniqueMethodNamePerClass;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.MethodInfoList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The methods of a class that have code, each with a short name unique within the class.
 * Bridge methods, which only forward to the method they bridge and may share its name and
 * argument types, are left out.
 */
class ClassMethodsContainer implements Iterable<MethodData> {
    /**
     * The JVM access flag that marks a bridge method.
     */
    private static final int ACC_BRIDGE = 0x40;

    private final List<MethodData> methodsWithCode = new ArrayList<MethodData>();
    /**
     * Holds the names of all declared methods, including abstract, native and bridge ones.
     */
    private final Set<UniqueMethodNamePerClass> declared = new HashSet<UniqueMethodNamePerClass>();
    final boolean hasStaticInitializer;

    ClassMethodsContainer(ClassFile cf) throws ClassBytecodeSurpriseException {
        boolean staticInitializer = false;
        MethodInfoList methods = cf.getMethods();
        for (int i = 0; i < methods.length(); i++) {
            MethodInfo method = methods.get(i);
            MethodData methodData = new MethodData(method, cf.getName());
            declared.add(methodData.uniqueName);
            staticInitializer |= methodData.isStaticInitializer;
            // Abstract and native methods have no Code attribute, so they are skipped along with
            // bridges.
            if (method.getAttrs().get("Code") != null && (method.getAccess() & ACC_BRIDGE) == 0) {
                methodsWithCode.add(methodData);
            }
        }
        hasStaticInitializer = staticInitializer;
        try {
            makeShortNamesUnique();
        } catch (UniqueMethodNamePerClass.ResolutionException e) {
            throw new ClassBytecodeSurpriseException(cf.getName(), e);
        }
    }

    /** Lengthens clashing short names until no two are the same. */
    private void makeShortNamesUnique() throws UniqueMethodNamePerClass.ResolutionException {
        // Passes repeat because lengthening one pair can create a new clash with a name compared
        // earlier; the loop stops when a pass lengthens nothing.
        boolean lengthened;
        do {
            lengthened = false;
            for (int i = 0; i < methodsWithCode.size(); i++) {
                for (int j = i + 1; j < methodsWithCode.size(); j++) {
                    // The short names are read again on each comparison, so a name lengthened
                    // earlier in this pass is compared in its new form.
                    UniqueMethodNamePerClass name1 = methodsWithCode.get(i).uniqueName;
                    UniqueMethodNamePerClass name2 = methodsWithCode.get(j).uniqueName;
                    if (name1.getShortName().equals(name2.getShortName())) {
                        UniqueMethodNamePerClass.lengthenShortNamesToResolveConflict(name1, name2);
                        lengthened = true;
                    }
                }
            }
        } while (lengthened);
    }

    /**
     * Answers for every declared method, not just those that iteration yields.
     */
    boolean contains(UniqueMethodNamePerClass methodName) {
        return declared.contains(methodName);
    }

    public Iterator<MethodData> iterator() {
        return methodsWithCode.iterator();
    }
}

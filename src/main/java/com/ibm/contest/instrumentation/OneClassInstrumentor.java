package com.ibm.contest.instrumentation;

import com.ibm.contest.ListenerType;
import com.ibm.contest.ManagerInvocation;
import com.ibm.contest.codelocation.LocationGeneratorForClass;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.instrumentation.methodhandling.Action;
import com.ibm.contest.instrumentation.methodhandling.BytecodeContainer;
import com.ibm.contest.instrumentation.methodhandling.BytecodeCreator;
import com.ibm.contest.instrumentation.methodhandling.InstructionInstrumentor;
import com.ibm.contest.instrumentation.methodhandling.Instrumentor;
import com.ibm.contest.instrumentation.methodhandling.InvokedMethod;
import com.ibm.contest.instrumentation.methodhandling.LimitExceededException;
import com.ibm.contest.instrumentation.methodhandling.MethodData;
import com.ibm.contest.instrumentation.methodhandling.SynchMethodInstrumentor;
import com.ibm.contest.instrumentation.methodhandling.TaskWriter;
import com.ibm.contest.instrumentation.taskwriting.CoverageDataWritingException;
import com.ibm.contest.instrumentation.taskwriting.TasksFileWriter;
import com.ibm.contest.instrumentation.taskwriting.TypeHandler;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.ConstantPool;
import com.ibm.toad.cfparse.InterfaceList;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.attributes.SourceFileAttrInfo;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OneClassInstrumentor {    
    /**
     * Source file name for the instrumented class, or a name derived from the class name.
     */
    public final String sourceFile;
    
    public final String classSource;
    public final String className;
    private final ClassFile classFile;
    
    /**
     * True only when a thread begin or end listener is registered and the class implements
     * Runnable through a declared interface or its superclass.
     */
    public final boolean threadInstrumentationRequired;
    
    public final InstrumentationAction instAction;
        
    /**
     * Collect the coverage tasks of this class, one holder per task type;
     * a holder is null when its task type is not handled.
     */
    public final List<String> methodTasksHolder, blockTasksHolder, synchTasksHolder;
    
    public final ConstantPool constantPool;
    public final ClassLoader referredClassesLoader;
    public final LocationGeneratorForClass locationGenerator;
    
    final ClassMethodsContainer methodsContainer;
    
    private final String directory;
    
    //Used when no source file name can be determined
    public static final String UNKNOWN_SRC = "UNKNOWN_SOURCE";

    /**
     * Instruments the methods of the class. The class is written to the stream
     * only if it is not null (e.g. not when just writing tasks); the tasks are written in any case.
     */
    void instrument(DataOutputStream dos) throws IOException {
        // instrumentedMethods counts every method whose action was created, including those that
        // exceed a limit. methodsWithLocData counts only those whose action completed.
        int instrumentedMethods = 0;
        int methodsWithLocData = 0;
        for (MethodData method: methodsContainer) {
            try {
                Action methodAction = getMethodAction(method);
                try {
                    instrumentedMethods++;
                    methodAction.act();
                    methodsWithLocData++;
                } catch (LimitExceededException e) {
                    String qualifiedSignature = className + '.' + e.methodSignature;
                    String limitDescription = ", limit exceeded: " + e.whichLimit;
                    instAction.warningsHandler.warn("Could not instrument method(s) because size limit exceeded", qualifiedSignature + limitDescription);
                }
            } catch (BytecodeSurpriseException e) {
                // Surprising bytecode in one method produces a warning, and the loop goes on with
                // the next method.
                instAction.warningsHandler.warn("Could not instrument method(s) because of surprising bytecode", e);
            } catch (CoverageDataWritingException e) {
                // A writing failure is unwrapped to its IOException cause and ends instrumentation
                // of this class.
                throw e.getCause();
            }
        }
        // Added before writing, so the new initializer is part of the written class.
        addInstrumentedStaticInitializer();
        
        //Write class and tasks
        if (dos != null) {
            // Both counts are stored in the class file before it is written.
            ContestAttrInfo.add(classFile, instrumentedMethods, methodsWithLocData);
            classFile.write(dos);
        }
        // Tasks are written even when no stream is given.
        writeCoverageTasks();
    }

    //Adds an instrumented static initializer when class initialization is listened to
    //and the class has none of its own
    private void addInstrumentedStaticInitializer() {
        if (Registrar.hasRegistered(ListenerType.CLASS_INITIALIZATION)
        && !methodsContainer.hasStaticInitializer) {
            // The hasStaticInitializer check keeps this from declaring a second <clinit>.
            MethodInfo newStaticInitializer = addStaticInitializerDeclaration();
            addInstrumentedStaticInitializerCodeTo(newStaticInitializer);
        }
    }
    
    private MethodInfo addStaticInitializerDeclaration() {
        return classFile.getMethods().add("static void <clinit>()");
    }
    
    private void addInstrumentedStaticInitializerCodeTo(MethodInfo staticInitializer) {
        BytecodeCreator creator = getBytecodeCreatorForNewMethod(staticInitializer);
        addInstrumentedStaticInitializerContentTo(creator);
        try {
            creator.done();
        } catch (LimitExceededException e) {
            //The added initializer is too small to exceed any limit
            throw new AssertionError(e);
        }
    }
    
    private BytecodeCreator getBytecodeCreatorForNewMethod(MethodInfo newMethod) {
        String creatingComment = className + " added static initializer";
        try {
            BytecodeContainer container = new BytecodeContainer(newMethod, constantPool, creatingComment);
            return new BytecodeCreator(container);
        } catch (BytecodeSurpriseException e) {
            // A newly declared method is not expected to raise this, so it is treated as
            // impossible.
            throw new AssertionError();
        }
    }
    
    private void addInstrumentedStaticInitializerContentTo(BytecodeCreator creator) {
        addStaticInitializerInstrumentationTo(creator);
        // The return ends the otherwise empty initializer after the manager call.
        creator.add("return");
    }
    
    public void addStaticInitializerInstrumentationTo(BytecodeCreator creator) {
        // Pushes the class name and calls the manager's classInitialization(String). The pushed
        // string needs one stack slot, which addingToStack records.
        addInstructionsForOneStringManagerMethodTo(className, "classInitialization", creator);
        //Note: no locators
        creator.addingToStack(1);
    }
    
    public static
    void addInstructionsForOneStringManagerMethodTo(String arg, String methodName, BytecodeCreator target) {
        // Loads arg as a string constant, then invokes methodName with one String parameter on the
        // manager.
        target.add(InstructionInstrumentor.getLoadStringCommand(arg));
        target.add(ManagerInvocation.getManagerInvokeMethod(methodName + "(java.lang.String)"));
    }
    
    OneClassInstrumentor(ClassFile classFile, String classSource, InstrumentationAction instAction,
    ClassLoader referredClassesLoader) throws ClassBytecodeSurpriseException {
        this.classSource = classSource;
        this.classFile = classFile;
        this.instAction = instAction;
        this.className = classFile.getName();
        
        // classFile, className and instAction must be assigned before this point, because the
        // helpers below read them.
        methodsContainer = new ClassMethodsContainer(classFile);
        
        sourceFile = computeSourceFile();
        
        //returns LinkedList<String> or null, depending on handler
        methodTasksHolder = createTasksHolder(instAction.methodTasksHandler);
        blockTasksHolder = createTasksHolder(instAction.blockTasksHandler);
        synchTasksHolder = createTasksHolder(instAction.synchTasksHandler);
        
        // Reads sourceFile, so it has to follow computeSourceFile.
        directory = instAction.getSrcDir(sourceFile, className);
        locationGenerator = new LocationGeneratorForClass(sourceFile, directory);
        constantPool = classFile.getCP();
        
        // A null loader falls back to the system class loader.
        if (referredClassesLoader != null) {
            this.referredClassesLoader = referredClassesLoader;
        } else {
            this.referredClassesLoader = ClassLoader.getSystemClassLoader();
        }
        
        // Must follow the assignment of referredClassesLoader, which the Runnable check loads
        // classes through. The listener check comes first, so no classes are loaded when no thread
        // listener is registered.
        threadInstrumentationRequired = Registrar.isAnyOfRegistered(EnumSet.of(ListenerType.THREAD_BEGIN, ListenerType.THREAD_END)) && implementsRunnable();
    }
    
    //Private methods supporting the constructor
    
    //Takes the source file from the class name if so requested or if the class has no SourceFile attribute
    private String computeSourceFile() {
        String result;
        if (instAction.classNameInsteadOfFile) {
            result = getSourceFieldFromClassName(className, true, instAction.warningsHandler);
        } else {
            SourceFileAttrInfo sourceFileAttr = (SourceFileAttrInfo)(classFile.getAttrs()).get("SourceFile");
            result = (sourceFileAttr == null)? getSourceFieldFromClassName(className, false, instAction.warningsHandler): sourceFileAttr.get();
        }
        return result;
    }
    
    private static List<String> createTasksHolder(TypeHandler tasksHandler) {
        return (tasksHandler == null)? null: new LinkedList<String>();
    }
    
    //Runnable-implementation related
    
    private boolean implementsRunnable() {
        // Only declared interfaces and the direct superclass are loaded. isAssignableFrom covers
        // their own hierarchies.
        return declaresARunnableInteface() || superClassImplementsRunnable();
    }
    
    private boolean declaresARunnableInteface() {
        InterfaceList interfaces = classFile.getInterfaces();
        int numInterfaces = interfaces.length();
        for (int i = 0; i < numInterfaces; i++) {
            String interfaceName = interfaces.getInterfaceName(i);
            if (doesClassOtherThanThisImplementRunnable(interfaceName)) return true; 
        }
        return false;
    }
    
    private boolean doesClassOtherThanThisImplementRunnable(String dotDelimitedClassName) {
        Class<?> interfaceObject = null;
        try {
            // With initialize set to false, the class is loaded without running its static
            // initializer.
            interfaceObject = Class.forName(dotDelimitedClassName, false, referredClassesLoader);
        } catch (ClassNotFoundException e) {
            // A class that cannot be found is reported and treated as not Runnable.
            instAction.reportClassNotFound(dotDelimitedClassName);
            return false;
        }
        return java.lang.Runnable.class.isAssignableFrom(interfaceObject);
    }
    
    private boolean superClassImplementsRunnable() {
        String superClassName = classFile.getSuperName();
        return doesClassOtherThanThisImplementRunnable(superClassName);
    }
    
    //Method handling

    private Action getMethodAction(MethodData methodData)
    throws BytecodeSurpriseException, CoverageDataWritingException {
        CodeAttrInfo codeAttribute =
        (CodeAttrInfo)(methodData.cfparseObj.getAttrs()).get("Code");
        // A method without a Code attribute is reported as surprising bytecode, and instrument
        // warns and moves on.
        if (codeAttribute == null) {
            throw new BytecodeSurpriseException("no code in method", className + '.' + methodData.uniqueName);
        }
        MutableCodeSegment methodCode = new MutableCodeSegment(constantPool, codeAttribute);
        Collection insts = methodCode.getInstructions();
        assert !insts.isEmpty();

        //Tasks writing only, or instrumentation of a synchronized or a regular method
        Action result;
        // In task-writing mode every method gets a TaskWriter, synchronized or not.
        if (instAction.taskWritingOnly) result = new TaskWriter(methodData, this);
        else result = (methodData.isSynchronized)? new SynchMethodInstrumentor(methodData, this):
            new Instrumentor(methodData, this);
        return result;
    }
    
    private void writeCoverageTasks() {
        writeTasks(methodTasksHolder, instAction.methodTasksHandler);
        writeTasks(blockTasksHolder, instAction.blockTasksHandler);
        writeTasks(synchTasksHolder, instAction.synchTasksHandler);
    }
    
    private void writeTasks(List<String> tasksHolder, TypeHandler tasksType) {
        // Holders exist only for handled task types, so an unhandled type writes nothing.
        if (tasksHolder != null) {
            assert tasksType != null;
            TasksFileWriter.handle(tasksType, className, tasksHolder, classSource);
        }
    }
    
    // *** Code to get the source file as guessed from a class name ***

    // Group 1: the class name without package, group 2: the outermost class name
    private static final Pattern CLASS_NAME_PATTERN = Pattern.compile("(?:\\w+\\.)*((\\w+)(?:\\$\\w+)*)");
    
    /**
     * Derives a source name from the class name: either the class name without
     * its package, or the outermost class name with ".java".
     * Warns and returns UNKNOWN_SRC when the class name does not match.
     */
    private static String getSourceFieldFromClassName(String className, boolean classNameInsteadOfFile,
    WarningsHandler warningMessenger) {
        Matcher matcher = CLASS_NAME_PATTERN.matcher(className);
        String prefix;
        if (matcher.matches()) {
            // Example: "a.b.Outer$Inner" gives group 1 "Outer$Inner" and group 2 "Outer". Names
            // containing anything other than word characters, dots and '$' do not match.
            prefix = classNameInsteadOfFile? matcher.group(1): matcher.group(2);
            // With classNameInsteadOfFile the result is "Outer$Inner", without it "Outer.java".
            return classNameInsteadOfFile? prefix: prefix + ".java";
        } else {
            warningMessenger.warn("Class name(s) not as expected, file name(s) unavailable", className);
            return UNKNOWN_SRC;
        }
    }
    
    /**
     * Indicates whether the given method is defined by this class.
     */
    public boolean doesClassDefineMethod(InvokedMethod otherMethod) {
        // Both the owning class name and the unique method name must match. A same-named method of
        // another class does not count.
        return otherMethod.fullClass.equals(this.className)
        && methodsContainer.contains(otherMethod.uniqueName);
    }
}

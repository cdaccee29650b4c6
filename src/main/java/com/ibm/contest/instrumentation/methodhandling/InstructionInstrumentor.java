/*
 * Rewrites one bytecode instruction of the method being instrumented into assembler-text
 * instructions and adds them to the BytecodeCreator shared with the owning Instrumentor. The
 * instruction's type picks a handler: monitor operations, static and instance field reads and
 * writes, array cell reads and writes, or non-interface method invocations. Each handler asks the
 * Instrumentor for a location string per listener type and treats null as untargeted. When
 * targeted, it surrounds or replaces the instruction with manager calls and reports the extra
 * stack slots and locals it uses. Otherwise the original instruction is emitted unchanged, and
 * addNewInstructions must run before getReplacedConstructorClass.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.contest.ListenerType;
import com.ibm.contest.ManagerInvocation;
import com.ibm.contest.TargetMethods;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.coverage.SynchCoverage;
import com.ibm.contest.instrumentation.BytecodeSurpriseException;
import com.ibm.contest.instrumentation.Instrumentation;
import com.ibm.contest.instrumentation.OneClassInstrumentor;
import com.ibm.contest.instrumentation.targeting.TargetVars;
import com.ibm.contest.instrumentation.taskwriting.CoverageDataWritingException;
import com.ibm.toad.cfparse.instruction.BaseInstruction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance wraps one original instruction together with the collaborators it needs to rewrite
 * it.
 */
public class InstructionInstrumentor {
    /**
     * Instruction being rewritten; it is emitted unchanged when not instrumented, and left out
     * when a monitor list or a method replacement takes its place.
     */
    private final BaseInstruction origInst ;
    /**
     * Fixed at construction from InstructionType.getType; instrument switches on it, and isBranch
     * and isReturn test it.
     */
    private final int instructionType ;
    /**
     * Source line of the instruction, passed to every location lookup on methodHandler.
     */
    private final int sourceLine ;
    /**
     * Owning method instrumentor; it supplies the creator, the class handler, the method location
     * for error reports and the location string for each listener type.
     */
    private final Instrumentor methodHandler ;
    /**
     * Same object as methodHandler.bytecodeCreator, so every instruction and every stack or local
     * count added here goes to the method's shared output.
     */
    private final BytecodeCreator bytecodeCreator ;
    private final OneClassInstrumentor classHandler ;
    private final TargetVars targetVars ;

    /**
     * Set once addNewInstructions completes; getReplacedConstructorClass refuses to answer before
     * then, because replacedConstructorClass is only decided during instrumentation.
     */
    private boolean newInstructionsComputed = false ;

    /**
     * Loader used to resolve the invoked method's class when looking up target methods; a
     * ClassNotFoundException from that lookup suppresses instrumentation of the call.
     */
    private final ClassLoader referredClassesLoader ;
    
    // for a constructor invocation - the full name of the replaced class (the 
    // rule may request replacing a call to a constructor of a class by another).
    // can be null if the constructor is not replaced
    private String replacedConstructorClass = null ;

    
    /**
     * Copies the creator, class handler, class loader and target variables from the method and
     * class handlers so the handlers below can read them directly; the instruction type is
     * computed once here.
     */
    InstructionInstrumentor(Instrumentor methodHandler, BaseInstruction origInst, int sourceLine) {
        this.methodHandler = methodHandler ;
        this.bytecodeCreator = methodHandler.bytecodeCreator ;
        this.classHandler = methodHandler.classHandler ;
        this.origInst = origInst ;
        this.sourceLine = sourceLine ;
        instructionType = InstructionType.getType(origInst) ;
        referredClassesLoader = classHandler.referredClassesLoader ;
        targetVars = classHandler.instAction.targetVars ;
    }

    boolean isBranch() { 
        return instructionType == InstructionType.BRANCH ;
    }
    
    boolean isReturn() { 
        return instructionType == InstructionType.RETURN ;
        
    }

    /**
     * A handler that returns true has already added everything, including the original where it is
     * kept, so the original is added only on false. If a handler throws, newInstructionsComputed
     * stays false.
     */
    void addNewInstructions() throws CoverageDataWritingException, BytecodeSurpriseException {
        if (!instrument())
            addOrigInst() ;
        newInstructionsComputed = true ;
    }

    // returns false if the instruction was not instrumented
    private boolean instrument() throws CoverageDataWritingException, BytecodeSurpriseException {
        // Types not listed here, including branches and returns, leave the instruction unchanged.
        switch (instructionType) {
        // Monitor instructions are replaced wholesale by the list that methodHandler builds, when
        // it builds one.
        case InstructionType.MONITORENTER: 
            return monitorOp(MonitorOp.ENTER) ;
            
        case InstructionType.MONITOREXIT: 
            return monitorOp(MonitorOp.EXIT) ;

        // Field cases parse the instruction text first, so an unparsable field instruction throws
        // BytecodeSurpriseException even when no listener targets it.
        case InstructionType.INSTANCE_READ: 
            return instanceRead(new FieldAccessData(origInst, methodHandler.methodLocation)) ;
            
        case InstructionType.INSTANCE_WRITE: 
            return instanceWrite(new FieldAccessData(origInst, methodHandler.methodLocation)) ;
            
        case InstructionType.STATIC_READ: 
            return staticRead(new FieldAccessData(origInst, methodHandler.methodLocation)) ;
            
        case InstructionType.STATIC_WRITE: 
            return staticWrite(new FieldAccessData(origInst, methodHandler.methodLocation)) ;
            
        case InstructionType.ARRAY_READ: 
            // TypeInfo throws IllegalArgumentException for any opcode outside its two tables.
            return arrayRead(new TypeInfo(origInst)) ;
            
        case InstructionType.ARRAY_WRITE: 
            // arrayWrite builds its TypeInfo itself, and only after finding that a listener
            // targets the write.
            return arrayWrite() ;
            
        case InstructionType.NON_INTERFACE_METHOD_INVOCATION: 
            return methodInvocation() ;
        }
        
        return false ;
    }

    //------------------------------------------------------------------------- monitor operations
    private boolean monitorOp(MonitorOp monitorOp) throws CoverageDataWritingException {
        // A null list means this monitor operation at sourceLine is not instrumented. A non-null
        // list is added in place of origInst, because addNewInstructions skips the original on
        // true, so the list must carry whatever monitor instruction should remain.
        List<String> instrumentedMonitorInstructions =
            methodHandler.getInstrumentedMonitorInstructions(sourceLine, monitorOp) ;
        if (instrumentedMonitorInstructions == null)
            return false ;

        bytecodeCreator.add(instrumentedMonitorInstructions) ;
        
        return true ;
    }

    //------------------------------------------------------------------------- method invocations

    private boolean methodInvocation() throws BytecodeSurpriseException, CoverageDataWritingException {
        // There are three outcomes. With no target method, the call stays unchanged. A noise-only
        // target keeps the call between optional before and after manager calls. Any other target
        // may replace the call entirely.
        TargetMethods.TargetMethod targetMethodData = getTargetMethodOrNull() ;
        if (targetMethodData == null)
            return false;
        if (targetMethodData.isNoiseOnly())
            return noiseOnlyTargetMethod() ;
        return methodReplacement(targetMethodData) ;
    }
    
    /**
     * Returns null, leaving the call untouched, in three cases: no method invocation listener is
     * registered, doesClassDefineMethod holds for the invoked method, or the method's class cannot
     * be loaded, which is reported to instAction. Otherwise it returns whatever
     * TargetMethods.getFor yields through referredClassesLoader.
     */
    private TargetMethods.TargetMethod getTargetMethodOrNull() throws BytecodeSurpriseException {
        if (!Registrar.isAnyMethodInvocationListenerRegistered())
            return null ;
        InvokedMethod invokedMethod = new InvokedMethod(origInst, methodHandler.methodLocation) ;
        if (classHandler.doesClassDefineMethod(invokedMethod))
            return null ;
        try {
            return TargetMethods.getFor(invokedMethod, referredClassesLoader) ;
        } catch (ClassNotFoundException e) {
            classHandler.instAction.reportClassNotFound(invokedMethod.fullClass) ;
            return null ;// suppress instrumentation
        }
    }
    
    // if targetMethodData.isWait() then SynchCoverage adds a concurrent task
    private boolean methodReplacement(TargetMethods.TargetMethod targetMethodData) throws CoverageDataWritingException {
        // Only the beforeListenerType location is checked; if it is untargeted, the call stays as
        // is and replacedConstructorClass stays null. When it is targeted, the location string is
        // pushed, the replacement instructions follow, and origInst is not emitted, so the
        // replacement receives the original arguments with the location string on top.
        // addingToStack(1) covers that string.
        Instrumentor.LocationData targetedLocation =
            methodHandler.concurrentLocation(sourceLine, targetMethodData.beforeListenerType) ;
        if (!targetedLocation.targeted)
            return false ;
        // Recorded only on the targeted path; getReplacedConstructorClass exposes it after
        // addNewInstructions.
        replacedConstructorClass = targetMethodData.getReplacedConstructorClass() ;
        
        if (targetMethodData.isWait()) {
            // Adds one synchronisation coverage task for this location when the target is a wait.
            SynchCoverage.addTasks(targetedLocation.location, classHandler.synchTasksHolder, 1) ;
        }

        bytecodeCreator.addingToStack(1) ;
        bytecodeCreator.add(getLoadStringCommand(targetedLocation.location)) ;
        bytecodeCreator.add(targetMethodData.getReplacement()) ;
        return true ;
    }

    private void addOrigInst() {
        bytecodeCreator.add(origInst) ;
    }

    /**
     * Builds a typed local-variable instruction, using the short form for indices 0 to 3 and an
     * operand otherwise. For example, prefix 'i' with index 2 and store gives istore_2, and prefix
     * 'd' with index 5 and load gives dload v5.
     */
    private String getStoreOrLoadCommand(TypeInfo typeInfo, int localVarIndex, boolean isStore) {
        return
            new StringBuilder(10)
                .append(typeInfo.bytecodeCommandPrefix)
                .append(isStore ? "store" : "load")
                .append(localVarIndex <= 3 ? "_" : " v")
                .append(localVarIndex)
                .toString() ;
    }
    
    /**
     * Throws IllegalStateException until addNewInstructions has completed; afterwards, null means
     * no constructor call was replaced.
     */
    String getReplacedConstructorClass() {
        if (!newInstructionsComputed)
            throw new IllegalStateException() ;
        return replacedConstructorClass ;
    }

    /**
     * Builds an ldc of a string constant with s inserted verbatim between double quotes, e.g. abc
     * gives ldc "abc".
     */
    public static String getLoadStringCommand(String s) {
        return (new StringBuilder("ldc \"")).append(s).append("\"").toString();
    }

    /**
     * Always returns true because it emits origInst itself. The before and after calls are each
     * added only if their own listener type is targeted at this line, so either, both or neither
     * may wrap the call.
     */
    private boolean noiseOnlyTargetMethod() throws CoverageDataWritingException {
        addConcurrentMethodInstIfTargeted(ListenerType.BEFORE_CONCURRENT_METHOD, "beforeConcurrentMethod") ;
        addOrigInst() ;
        addConcurrentMethodInstIfTargeted(ListenerType.AFTER_CONCURRENT_METHOD, "afterConcurrentMethod") ;
        return true ;
        
    }
    
    /**
     * Adds a call to the one-string manager method named methodName, passing the location, or adds
     * nothing when the listener type is not targeted.
     */
    private void addConcurrentMethodInstIfTargeted(ListenerType listenerType, String methodName) throws CoverageDataWritingException {
        String location = getLocationIfTargeted(listenerType) ;
        if (location != null)
            methodHandler.addInstructionsForOneStringManagerMethod(location, methodName) ;
    }
    
    /**
     * Returns null when listenerType is not targeted at sourceLine; every handler uses null as its
     * signal to skip.
     */
    private String getLocationIfTargeted(ListenerType listenerType) throws CoverageDataWritingException {
        return methodHandler.getLocationIfTargeted(sourceLine, listenerType) ;            
    }

    // instructions that report the method exit to the manager
    static List<String> beforeMethodExit(String methodName, boolean voidReturn, Instrumentor instrumentor) {
        assert Registrar.hasRegistered(ListenerType.METHOD_EXIT) ;
        instrumentor.bytecodeCreator.addingToStack(2) ;
        return Arrays.asList(getLoadStringCommand(methodName),
                             voidReturn ? "iconst_1" : "iconst_0",
                             ManagerInvocation.getManagerInvokeMethod("methodExit(java.lang.String,boolean)")) ;
    }
    
    //------------------------------------------------------------------------- field accesses

    private static final Set<String> PRIMTIVE_TYPES = 
        new HashSet<String>(Arrays.asList("int", "long", "byte", "short", "char", "float", "double", "boolean")) ;

    /**
     * Matches field instruction text made of a lowercase mnemonic, the field type and the field
     * name, separated by single spaces; e.g. getfield int count gives type int and name count. The
     * possessive quantifiers do not backtrack, so any extra token makes matches() fail.
     */
    static final Pattern FIELD_ACCESS = Pattern.compile("[a-z]++ (\\S++) (\\S++)") ;

    /**
     * Holds the field type and name parsed from the instruction text, plus the forms used to build
     * manager method names. typeCode is the name suffix and generalType the parameter type: both
     * are the primitive name for primitives, and ref and java.lang.Object for anything else.
     */
    private static class FieldAccessData {
        final String fieldName ;
        final String type;
        final boolean isPrimitive;
        final boolean isCategory2;
        final String typeCode;
        final String generalType ;
        
        FieldAccessData(BaseInstruction inst, String methodLocation) throws BytecodeSurpriseException {
            String instString = inst.toString().trim() ;
            Matcher matcher = FIELD_ACCESS.matcher(instString) ;
            if (!matcher.matches())
                throw new BytecodeSurpriseException(String.format("Surprising instruction: %s", inst), methodLocation) ;
            type = matcher.group(1) ;
            fieldName = matcher.group(2) ;
            // Any type outside the eight primitive names, arrays included, is handled as a
            // reference.
            isPrimitive = InstructionInstrumentor.PRIMTIVE_TYPES.contains(type) ;
            isCategory2 = InstructionInstrumentor.isCategory2(type) ;
            if (isPrimitive) {
                typeCode = type ;
                generalType = type ;
            }
            else {
                typeCode = "ref" ;
                generalType = "java.lang.Object" ;
            }
        }
    }
    
    /**
     * long and double occupy two stack slots, so the handlers use the dup2 family and two locals
     * for them.
     */
    private static boolean isCategory2(String signatureType) {
        return (signatureType.equals("long") || signatureType.equals("double")) ;
    }
    
    /**
     * Instruments a static read only when a before or after location exists and targetVars targets
     * the field name. The before call takes name, location and type strings and leaves the stack
     * as it was, since the static read consumes nothing.
     */
    private boolean staticRead(FieldAccessData dataHolder) throws CoverageDataWritingException {
        String beforeLocation = getLocationIfTargeted(ListenerType.BEFORE_VAR_READ) ;
        String afterLocation = getLocationIfTargeted(ListenerType.AFTER_VAR_READ) ;
        boolean isBefore = beforeLocation != null ;
        boolean isAfter = afterLocation != null ;
        
        if ((!isBefore && !isAfter) || !targetVars.isTargeted(dataHolder.fieldName))
            return false ;
            
        // before: before com.mta.aa#static read com.mta.aa int x
        if (isBefore) {
            bytecodeCreator.add(Arrays.asList(
                getLoadStringCommand(dataHolder.fieldName),
                getLoadStringCommand(beforeLocation),
                getLoadStringCommand(dataHolder.type),
                ManagerInvocation.getManagerInvokeMethod("beforeStaticRead(java.lang.String,java.lang.String,java.lang.String)"))) ;
        }

        // original instruction
        addOrigInst() ;

        // after: after com.mta.aa#static read int <void>
        if (isAfter) {
            // Copies the value just read, so the after call consumes the copy and the original
            // value stays for the following code; e.g. a long field calls
            // afterStaticRead_long(long,java.lang.String,java.lang.String).
            if (dataHolder.isCategory2)
                bytecodeCreator.add("dup2") ;
            else
                bytecodeCreator.add("dup") ;
            bytecodeCreator.add(getLoadStringCommand(dataHolder.fieldName)) ;
            bytecodeCreator.add(getLoadStringCommand(afterLocation)) ;
            StringBuilder afterMethod = new StringBuilder("afterStaticRead_").append(dataHolder.typeCode)
                .append('(').append(dataHolder.generalType)
                .append(",java.lang.String,java.lang.String") ;
            // References also pass their declared type name, since their parameter type is only
            // java.lang.Object.
            if (!dataHolder.isPrimitive) {
                bytecodeCreator.add(getLoadStringCommand(dataHolder.type)) ;
                afterMethod.append(",java.lang.String") ;
            }
            afterMethod.append(')') ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod(afterMethod)) ;
        }
        // With an after call, category-2 and reference fields count four extra slots and other
        // primitives three. Category-2 fields need a two-slot copy plus two strings, and
        // references a one-slot copy plus three strings.
        bytecodeCreator.addingToStack(isAfter ? (dataHolder.isCategory2 || !dataHolder.isPrimitive ? 4 : 3) : (dataHolder.isCategory2 ? 1 : 2)) ;
        
        return true ;
    }
    
    /**
     * The write consumes the value, so each manager call gets its own copy, made before the
     * original runs. The before call receives the value about to be written, then name, location
     * and, for references, the type.
     */
    private boolean staticWrite(FieldAccessData dataHolder) throws CoverageDataWritingException {
        String beforeLocation = getLocationIfTargeted(ListenerType.BEFORE_VAR_WRITE) ;
        String afterLocation = getLocationIfTargeted(ListenerType.AFTER_VAR_WRITE) ;
        boolean isBefore = beforeLocation != null ;
        boolean isAfter = afterLocation != null ;
        
        if ((!isBefore && !isAfter) || !targetVars.isTargeted(dataHolder.fieldName))
            return false ;
            
        // before: before com.mta.aa#static write com.mta.aa int x ?
        if (isBefore) {
            if (dataHolder.isCategory2)
                bytecodeCreator.add("dup2") ;
            else
                bytecodeCreator.add("dup") ;
            bytecodeCreator.add(getLoadStringCommand(dataHolder.fieldName)) ;
            bytecodeCreator.add(getLoadStringCommand(beforeLocation)) ;
            StringBuilder beforeMethod = new StringBuilder("beforeStaticWrite_").append(dataHolder.typeCode)
                .append('(').append(dataHolder.generalType)
                .append(",java.lang.String,java.lang.String") ;
            if (!dataHolder.isPrimitive) {
                bytecodeCreator.add(getLoadStringCommand(dataHolder.type)) ;
                beforeMethod.append(",java.lang.String") ;
            }
            beforeMethod.append(')') ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod(beforeMethod)) ;
        }

        // after: if "dup" here then the items for the case both are false are on the stack
        if (isAfter) {
            // The original write consumes one copy and the other remains as the after call's first
            // argument.
            if (dataHolder.isCategory2)
                bytecodeCreator.add("dup2") ;
            else
                bytecodeCreator.add("dup") ;
        }

        // original instruction
        addOrigInst() ;

        // after: after com.mta.aa#static write com.mta.aa int x value
        if (isAfter) {
            bytecodeCreator.add(getLoadStringCommand(dataHolder.fieldName)) ;
            bytecodeCreator.add(getLoadStringCommand(afterLocation)) ;
            StringBuilder afterMethod = new StringBuilder("afterStaticWrite_").append(dataHolder.typeCode)
                .append('(').append(dataHolder.generalType)
                .append(",java.lang.String,java.lang.String") ;
            if (!dataHolder.isPrimitive) {
                bytecodeCreator.add(getLoadStringCommand(dataHolder.type)) ;
                afterMethod.append(",java.lang.String") ;
            }
            afterMethod.append(')') ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod(afterMethod)) ;
        }
        // Counts the worst-case extra slots; e.g. a long field with both calls gives 2 + 1 + 1 =
        // 4.
        int numOfExtraItemsIntheWorseCase = 2 ; // location, value to write
        if (isBefore)
            ++numOfExtraItemsIntheWorseCase ; // value to write
        if (!(dataHolder.isPrimitive) || dataHolder.isCategory2)
            ++numOfExtraItemsIntheWorseCase ; // clazz
        bytecodeCreator.addingToStack(numOfExtraItemsIntheWorseCase) ;
        
        return true ;
    }

    /**
     * The instance read consumes the object reference, so copies of it are made first: one for the
     * after call, and one for the before call, whose arguments are object, name, type and location
     * in that order.
     */
    private boolean instanceRead(FieldAccessData dataHolder) throws CoverageDataWritingException {
        String beforeLocation = getLocationIfTargeted(ListenerType.BEFORE_VAR_READ) ;
        String afterLocation = getLocationIfTargeted(ListenerType.AFTER_VAR_READ) ;
        boolean isBefore = beforeLocation != null ;
        boolean isAfter = afterLocation != null ;
        
        if ((!isBefore && !isAfter) || !targetVars.isTargeted(dataHolder.fieldName))
            return false ;
            
        // before: before OBJ instance read com.mta.aa double d ?
        if (isBefore) {
            bytecodeCreator.add("dup") ;
            bytecodeCreator.add(getLoadStringCommand(dataHolder.fieldName)) ;
            bytecodeCreator.add(getLoadStringCommand(dataHolder.type)) ;
            bytecodeCreator.add(getLoadStringCommand(beforeLocation)) ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod("beforeInstanceRead(java.lang.Object,java.lang.String,java.lang.String,java.lang.String)")) ;
            // if after then a further "dup" here, just before the original instruction
            if (isAfter)
                bytecodeCreator.add("dup") ;
        }
        else {
            // Reaching here means only the after call is wanted, and the copied reference is kept
            // for it.
            assert isAfter ;
            bytecodeCreator.add("dup") ;
        }
        
        // original instruction
        addOrigInst() ;
        
        // after: after OBJ instance read com.mta.aa double d d ?
        if (isAfter) {
            // The stack here is the object copy and then the value. dup_x1, or dup2_x1 for long
            // and double, puts a copy of the value beneath the object, e.g. ref, int becomes int,
            // ref, int. Once the call consumes object, value and strings, the read value is left.
            if (dataHolder.isCategory2)
                bytecodeCreator.add("dup2_x1") ;
            else
                bytecodeCreator.add("dup_x1") ;
            bytecodeCreator.add(getLoadStringCommand(dataHolder.fieldName)) ;
            bytecodeCreator.add(getLoadStringCommand(afterLocation)) ;
            StringBuilder afterMethod = new StringBuilder("afterInstanceRead_").append(dataHolder.typeCode)
                .append("(java.lang.Object,").append(dataHolder.generalType)
                .append(",java.lang.String,java.lang.String") ;
            if (!dataHolder.isPrimitive) {
                bytecodeCreator.add(getLoadStringCommand(dataHolder.type)) ;
                afterMethod.append(",java.lang.String") ;
            }
            afterMethod.append(')') ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod(afterMethod)) ;
        }
        // With an after call, category-2 and reference fields count five extra slots and other
        // primitives four. For example, an int field peaks at value, object, value and two
        // strings: five slots against the one the read alone needs, so four extra.
        bytecodeCreator.addingToStack(isAfter ? (dataHolder.isCategory2 || !dataHolder.isPrimitive ? 5 : 4) : (dataHolder.isCategory2 ? 3 : 4)) ;
        
        return true ;
    }

    /**
     * The instance write consumes object and value, so the pair is duplicated for each manager
     * call that needs it. The before call gets object, value, location, name and, for references,
     * the type.
     */
    private boolean instanceWrite(FieldAccessData dataHolder) throws CoverageDataWritingException {
        String beforeLocation = getLocationIfTargeted(ListenerType.BEFORE_VAR_WRITE) ;
        String afterLocation = getLocationIfTargeted(ListenerType.AFTER_VAR_WRITE) ;
        boolean isBefore = beforeLocation != null ;
        boolean isAfter = afterLocation != null ;
        
        if (!(isBefore || isAfter) || !targetVars.isTargeted(dataHolder.fieldName))
            return false ;
            
        // before: before OBJ instance write com.mta.aa int i ? ?
        if (isBefore) {
            // dup2 cannot copy a one-slot reference together with a two-slot value, so this
            // sequence does it in six steps. object, v becomes v, object, v, then v, object, then
            // object, v, object, then object, object, v, object, then object, object, v, and
            // finally object, v, object, v.
            if (dataHolder.isCategory2) {
                bytecodeCreator.add("dup2_x1") ;
                bytecodeCreator.add("pop2") ;
                bytecodeCreator.add("dup_x2") ;
                bytecodeCreator.add("dup_x2") ;
                bytecodeCreator.add("pop") ;
                bytecodeCreator.add("dup2_x1") ;
            }
            else
                bytecodeCreator.add("dup2") ;
            bytecodeCreator.add(getLoadStringCommand(beforeLocation)) ;
            bytecodeCreator.add(getLoadStringCommand(dataHolder.fieldName)) ;
            StringBuilder beforeMethod = new StringBuilder("beforeInstanceWrite_").append(dataHolder.typeCode)
                .append("(java.lang.Object,").append(dataHolder.generalType)
                .append(",java.lang.String,java.lang.String") ;
            if (!dataHolder.isPrimitive) {
                bytecodeCreator.add(getLoadStringCommand(dataHolder.type)) ;
                beforeMethod.append(",java.lang.String") ;
            }
            beforeMethod.append(')') ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod(beforeMethod)) ;
        }
        
        // after: if "dup" here then the items for the case both are false are on the stack
        if (isAfter) {
            // Same duplication as above; the original write consumes the top pair, and the lower
            // copy becomes the after call's object and value.
            if (dataHolder.isCategory2) {
                bytecodeCreator.add("dup2_x1") ;
                bytecodeCreator.add("pop2") ;
                bytecodeCreator.add("dup_x2") ;
                bytecodeCreator.add("dup_x2") ;
                bytecodeCreator.add("pop") ;
                bytecodeCreator.add("dup2_x1") ;
            }
            else
                bytecodeCreator.add("dup2") ;
        }

        // original instruction
        addOrigInst() ;

        // after: after OBJ instance write com.mta.aa int i value ?
        if (isAfter) {
            // The location is pushed before the field name, as in the before call here, whereas
            // static writes and both read handlers push the name first.
            bytecodeCreator.add(getLoadStringCommand(afterLocation)) ;
            bytecodeCreator.add(getLoadStringCommand(dataHolder.fieldName)) ;
            StringBuilder afterMethod = new StringBuilder("afterInstanceWrite_").append(dataHolder.typeCode)
                .append("(java.lang.Object,").append(dataHolder.generalType)
                .append(",java.lang.String,java.lang.String") ;
            if (!dataHolder.isPrimitive) {
                bytecodeCreator.add(getLoadStringCommand(dataHolder.type)) ;
                afterMethod.append(",java.lang.String") ;
            }
            afterMethod.append(')') ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod(afterMethod)) ;
        }
        // The extra slot count depends on whether a before call exists and whether the value is a
        // one-slot primitive.
        bytecodeCreator.addingToStack(isBefore ? (dataHolder.isPrimitive && !dataHolder.isCategory2 ? 5 : 6) : (dataHolder.isPrimitive && !dataHolder.isCategory2 ? 2 : 3)) ;
        
        return true ;
    }

    /**
     * Array reads are not filtered by targetVars, so any targeted location instruments them. The
     * array reference and index are always copied because at least one call needs them, and copied
     * again when both calls do.
     */
    private boolean arrayRead(TypeInfo info) throws CoverageDataWritingException {
        String beforeLocation = getLocationIfTargeted(ListenerType.BEFORE_ARRAY_CELL_READ) ;
        String afterLocation = getLocationIfTargeted(ListenerType.AFTER_ARRAY_CELL_READ) ;
        boolean isBefore = beforeLocation != null ;
        boolean isAfter = afterLocation != null ;
        
        if (!isBefore && !isAfter)
            return false ;
            
        // before: before com.mta.aa#[double]  int ? ?
        bytecodeCreator.add("dup2") ;
        if (isBefore) {
            // before: eventually a further "dup2" here
            if (isAfter)
                bytecodeCreator.add("dup2") ;
            // beforeArrayCellRead consumes one array and index copy plus the location.
            bytecodeCreator.add(getLoadStringCommand(beforeLocation)) ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod("beforeArrayCellRead(java.lang.Object,int,java.lang.String)")) ;
        }
        
        // original instruction
        addOrigInst() ;

        // after: after com.mta.aa#[double]  int i ? double
        if (isAfter) {
            // The stack is array, index, value. dup_x2, or dup2_x2 for long and double, puts a
            // copy of the value beneath the pair, so afterArrayCellRead consumes array, index,
            // value and location and leaves the read value.
            if (info.isCategory2)
                bytecodeCreator.add("dup2_x2") ;
            else
                bytecodeCreator.add("dup_x2") ;
            bytecodeCreator.add(getLoadStringCommand(afterLocation)) ;
            StringBuilder afterMethod = new StringBuilder("afterArrayCellRead_").append(info.asMethodNamePart).append("(java.lang.Object,int,")
                .append(info.asParameter).append(",java.lang.String)") ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod(afterMethod)) ;
        }
        // For example, an int read with only an after call peaks at value, array, index, value and
        // location: five slots against two for the read alone, so three extra.
        bytecodeCreator.addingToStack(isAfter && (isBefore || info.isCategory2) ? 5 : 3) ;
        
        return true ;
    }

    /**
     * Like arrayRead, this ignores targetVars. The value on top is first saved to a new local, so
     * only the array and index pair needs duplicating; each manager call and the original store
     * reload the value from that local.
     */
    private boolean arrayWrite() throws CoverageDataWritingException {
        String beforeLocation = getLocationIfTargeted(ListenerType.BEFORE_ARRAY_CELL_WRITE) ;
        String afterLocation = getLocationIfTargeted(ListenerType.AFTER_ARRAY_CELL_WRITE) ;
        boolean isBefore = beforeLocation != null ;
        boolean isAfter = afterLocation != null ;
        
        if (!isBefore && !isAfter)
            return false ;
            
        // value store
        TypeInfo info = new TypeInfo(origInst) ;
        // For example, a double array with free index 4 stores with dstore v4 and reloads with
        // dload v4. A long or double takes two locals, as usingLocals records.
        int valueStoreVarIndex = bytecodeCreator.getAvailableLocalVarIndex() ;
        String valueStoreCommand = getStoreOrLoadCommand(info, valueStoreVarIndex, true) ;
        String valueLoadCommand = getStoreOrLoadCommand(info, valueStoreVarIndex, false) ;
        bytecodeCreator.add(valueStoreCommand) ;
        
        // before: before com.mta.aa#[double]  int i ? value
        bytecodeCreator.add("dup2") ;
        if (isBefore) {
            // before: eventually a further "dup2" here
            if (isAfter)
                bytecodeCreator.add("dup2") ;
            // The location comes before the value here, matching the manager method's parameter
            // order (Object, int, String, element type).
            bytecodeCreator.add(getLoadStringCommand(beforeLocation)) ;
            bytecodeCreator.add(valueLoadCommand) ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod(new StringBuilder("beforeArrayCellWrite_").append(
                info.asMethodNamePart).append("(java.lang.Object,int,java.lang.String,")
                .append(info.asParameter).append(')'))) ;
        }
        
        // original instruction
        bytecodeCreator.add(valueLoadCommand) ;
        // The value is reloaded just before the original store so that the store sees array,
        // index, value as before. The remaining array and index copy, if there is one, waits for
        // the after call.
        addOrigInst() ;

        // after: after com.mta.aa#[double]  int i value ?
        if (isAfter) {
            bytecodeCreator.add(getLoadStringCommand(afterLocation)) ;
            bytecodeCreator.add(valueLoadCommand) ;
            bytecodeCreator.add(ManagerInvocation.getManagerInvokeMethod(new StringBuilder("afterArrayCellWrite_").append(
                info.asMethodNamePart).append("(java.lang.Object,int,java.lang.String,").append(
                info.asParameter).append(')'))) ;
        }
        bytecodeCreator.usingLocals(info.isCategory2 ? 2 : 1) ;
        // With both calls, the peak is three array and index pairs plus location and value, five
        // slots above the three the store alone needs; with one call it is three.
        bytecodeCreator.addingToStack(isBefore && isAfter ? 5 : 3) ;
        
        return true ;
    }

    /**
     * Element type of an array load or store, taken from its opcode; the two groups of eight
     * opcodes map to the same types in the same order. Byte, char and short use the int prefix for
     * local variable instructions.
     */
    private static class TypeInfo {
        final char bytecodeCommandPrefix ;
        final String asMethodNamePart ;
        final String asParameter ;
        final boolean isCategory2 ;

        TypeInfo(BaseInstruction inst) {
            switch (inst.getOpCode()) {
            case 46: asMethodNamePart = "int" ; bytecodeCommandPrefix = 'i' ; break ;
            case 47: asMethodNamePart = "long" ; bytecodeCommandPrefix = 'l' ; break ;
            case 48: asMethodNamePart = "float" ; bytecodeCommandPrefix = 'f' ; break ;
            case 49: asMethodNamePart = "double" ; bytecodeCommandPrefix = 'd' ; break ;
            // References return early with java.lang.Object as the parameter, so the shared tail
            // runs only for primitive types.
            case 50: asMethodNamePart = "ref" ; asParameter = "java.lang.Object" ; bytecodeCommandPrefix = 'a' ; isCategory2 = false ; return ;
            case 51: asMethodNamePart = "byte" ; bytecodeCommandPrefix = 'i' ; break ;
            case 52: asMethodNamePart = "char" ; bytecodeCommandPrefix = 'i' ; break ;
            case 53: asMethodNamePart = "short" ; bytecodeCommandPrefix = 'i' ; break ;
            case 79: asMethodNamePart = "int" ; bytecodeCommandPrefix = 'i' ; break ;
            case 80: asMethodNamePart = "long" ; bytecodeCommandPrefix = 'l' ; break ;
            case 81: asMethodNamePart = "float" ; bytecodeCommandPrefix = 'f' ; break ;
            case 82: asMethodNamePart = "double" ; bytecodeCommandPrefix = 'd' ; break ;
            case 83: asMethodNamePart = "ref" ; asParameter = "java.lang.Object" ; bytecodeCommandPrefix = 'a' ; isCategory2 = false ; return ;
            case 84: asMethodNamePart = "byte" ; bytecodeCommandPrefix = 'i' ; break ;
            case 85: asMethodNamePart = "char" ; bytecodeCommandPrefix = 'i' ; break ;
            case 86: asMethodNamePart = "short" ; bytecodeCommandPrefix = 'i' ; break ;
            default: throw new IllegalArgumentException() ;
            }
            assert !(asMethodNamePart.equals("ref")) ;
            // For primitives the parameter type equals the name part; e.g. long gives
            // afterArrayCellRead_long(java.lang.Object,int,long,java.lang.String).
            asParameter = asMethodNamePart ;
            isCategory2 = InstructionInstrumentor.isCategory2(asMethodNamePart) ;
        }
    }

    /**
     * True when the trimmed instruction text equals Instrumentation.DISABLE_INVOCATION_BYTECODE;
     * the test compares text, not opcodes.
     */
    boolean isInstDisable() {
        String inst = origInst.toString().trim() ;
        return inst.equals(Instrumentation.DISABLE_INVOCATION_BYTECODE) ;
    }

    /**
     * True when the trimmed instruction text equals Instrumentation.ENABLE_INVOCATION_BYTECODE,
     * compared in the same textual way.
     */
    boolean isInstEnable() {
        String inst = origInst.toString().trim() ;
        return inst.equals(Instrumentation.ENABLE_INVOCATION_BYTECODE) ;
    }
}

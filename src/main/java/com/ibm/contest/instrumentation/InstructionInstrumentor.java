/*
 * Rewrites one parsed bytecode instruction into a list of textual instructions that call manager
 * hooks around it. The instruction stays unchanged when the owning MethodInstrumentor says its
 * source line is not instrumented, or, for field and array accesses, when neither the before nor
 * the after hook is registered. The constructor classifies the instruction through InstructionType
 * and, for non-interface calls, parses its text into InvokedMethodData. getNewInstructions then
 * dispatches on that type to a builder, which copies stack operands with dup variants, pushes
 * strings with ldc, re-emits the original instruction text and reports the extra stack depth back
 * to methodInst. getNewInstructions must run once before getReplacedConstructorClass.
 */
package com.ibm.contest.instrumentation;

import com.ibm.contest.ManagerInvocation;
import com.ibm.contest.TargetMethods;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtimecore.SynchCoverage;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.InstructionFormatException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the instrumentation of a single instruction, producing the instructions
 * that replace it.
 */
public class InstructionInstrumentor {
	private final BaseInstruction origInst;
	private final String origInst_;// origInst.toString()
	
	/**
	 * One of the InstructionType constants, fixed at construction and used by getNewInstructions_
	 * to pick a builder.
	 */
	private final int instructionType;
	private final int sourceLine;
	/**
	 * Trimmed instruction text, matched by the FieldAccessData and InvokedMethodData patterns.
	 */
	private final String strInstruction;
	/**
	 * Set only for invokevirtual, invokespecial and invokestatic; null for every other
	 * instruction, which getInstrumentationMethod relies on.
	 */
	private final InvokedMethodData invokedMethodData;
	private final MethodInstrumentor methodInst;
	/**
	 * Guards the single call of getNewInstructions and makes getReplacedConstructorClass throw
	 * until that call has happened.
	 */
	private boolean newInstructionsComputed = false;
	/**
	 * Loader passed to TargetMethods.findReplacement so it can resolve the invoked class.
	 */
	private final ClassLoader referredClassesLoader;
	
	/**
	 * the qualified name of the replaced constructor's class
	 * may be null.
	 * only available after requesting the new instructions for this method.
	 */
	private String replacedConstructorClass = null;
	
	/**
	 * Primitive names used to decide whether a field hook takes the value as itself or as
	 * java.lang.Object.
	 */
	private static final Set PRIMTIVE_TYPES = new HashSet(Arrays.asList(new String[]{"int", "long", "byte", "short", "char", "float", "double", "boolean"}));// no "void"
	
	// GROUPS: (1=type) (2=field)
	static final Pattern FIELD_ACCESS = Pattern.compile("[a-z]++ (\\S++) (\\S++)");
	
	/**
	 * May throw BytecodeSurpriseException when a method call's text does not match
	 * INVOKE_METHOD_PATTERN.
	 */
	InstructionInstrumentor(MethodInstrumentor methodInst,BaseInstruction origInst,int sourceLine) throws BytecodeSurpriseException {
		this.methodInst = methodInst;
		this.origInst = origInst;
		this.origInst_ = origInst.toString();
		this.sourceLine = sourceLine;
		instructionType = InstructionType.getType(origInst);
		strInstruction = origInst.toString().trim();
		if(instructionType==InstructionType.NON_INTERFACE_METHOD_INVOCATION)
			invokedMethodData = new InvokedMethodData(strInstruction);
		else
			invokedMethodData = null;
		referredClassesLoader = methodInst.classInstrumentor.referredClassesLoader;
	}

	/**
	 * returns the name of the instrumentation method invoked by this instruction
	 * or null if there isn't any.
	 */
	String getInstrumentationMethod() {
		if(invokedMethodData==null)
			return null;
		// Only calls whose owner class is exactly the Instrumentation class count; its method name
		// is returned as is.
		if(invokedMethodData.fullClass.equals(Instrumentation.class.getName()))
			return invokedMethodData.methodName;
		else
			return null;
	}
	
	/**
	 * returns whether this is a branch
	 */
	boolean isBranch() {
		return instructionType==InstructionType.BRANCH;
	}
	boolean isReturn() {
		return instructionType==InstructionType.RETURN;
	}
	
	/**
	 * computes the new instructions for this instruction.
	 * it sets things like replacedConstructorClass, newInstructionsComputed, etc.
	 * may only be called once.
	 * @throws BytecodeSurpriseException
	 */
	List getNewInstructions() throws IOException, InstructionFormatException, BytecodeSurpriseException {
		// A second call would recompute the list and report stack growth to methodInst a second
		// time.
		assert !newInstructionsComputed;
		List newInstructions_ = getNewInstructions_();
		List l;
		// A null result from getNewInstructions_ means the original parsed instruction is kept as
		// the only element.
		if(newInstructions_==null)
			l = Collections.singletonList(origInst);
		else {
			l = new LinkedList();
			// The builders return instruction strings (plus, for monitors, whatever
			// methodInst.monitorEnterOrExit produces), which methodInst.addInstructionsTo turns
			// into entries of l.
			methodInst.addInstructionsTo(newInstructions_,l,null);
		}
		newInstructionsComputed = true;
		return l;
	}
	/**
	 * returns the list of the instructions that will replace this one.
	 * returns null if it's best to leave the instruction as it is.
	 */
	private List getNewInstructions_() throws IOException, InstructionFormatException, BytecodeSurpriseException {
		// The location string returned here is what every hook receives as its code location.
		MethodInstrumentor.LocationAndInstFlag l = methodInst.concurrentLocation(sourceLine);
		if(!l.shouldInst) return null;
		switch(instructionType) {
		case InstructionType.MONITORENTER:
			return methodInst.monitorEnterOrExit(l.location,true);
		case InstructionType.MONITOREXIT:
			return methodInst.monitorEnterOrExit(l.location,false);
		case InstructionType.STATIC_READ:
			return staticRead(new FieldAccessData(strInstruction),l.location);
		case InstructionType.STATIC_WRITE:
			return staticWrite(new FieldAccessData(strInstruction),l.location);
		case InstructionType.INSTANCE_READ:
			return instanceRead(new FieldAccessData(strInstruction),l.location);
		case InstructionType.INSTANCE_WRITE:
			return instanceWrite(new FieldAccessData(strInstruction),l.location);
		case InstructionType.ARRAY_READ:
			return arrayRead(new TypeInfo(origInst),l.location);
		case InstructionType.ARRAY_WRITE:
			return arrayWrite(l.location);
		case InstructionType.NON_INTERFACE_METHOD_INVOCATION:
			assert invokedMethodData!=null;
			boolean forceTarget = false;
			TargetMethods.TargetMethod r;
			try {
				r = TargetMethods.findReplacement(invokedMethodData.methodName,origInst.getOpCode(),invokedMethodData.arguments,invokedMethodData.fullClass,referredClassesLoader);
			}
			catch(ClassNotFoundException ce) {
				methodInst.classInstrumentor.reportClassNotFound(invokedMethodData.fullClass);
				return null;
			}
			// If no replacement is known, hooks are forced only when the call's package (which
			// keeps its trailing dot) is in REGULAR_TARGET_PACKAGES. A found target without
			// replacement text always gets the before and after hooks.
			if(r==null)
				forceTarget = TargetMethods.REGULAR_TARGET_PACKAGES.contains(invokedMethodData.packageName);
			else if(r.replacement!=null) {
				// Recorded so the caller can read it through getReplacedConstructorClass after
				// this call returns.
				if(r instanceof TargetMethods.Constructor) replacedConstructorClass = r.className;
				return replacement(r.replacement,l.location);
			}
			else forceTarget = true;
			if(forceTarget)
				return regularTargetMethod(l.location);
			return null;
		case InstructionType.TAGGED_JUMP:
		case InstructionType.UNTAGGED_JUMP:
		case InstructionType.SWITCH:
		case InstructionType.VAR_LOAD:
		case InstructionType.VAR_STORE:
		default:
			return null;
		}
	}
	
	/**
	 * constructs a suitable store / load instruction for the given data type.
	 * this method applies a widening behaviour to integers (e.g. bytes are loaded / saved using iload).
	 * @param index the index where the variable goes.
	 * @param store true for a store instruction, false for a load instruction.
	 */
	private String getStoreOrLoadCommand(TypeInfo info,int index,boolean store) {
		// Byte, char and short share the 'i' prefix. Example: prefix 'i' with index 2 and store
		// gives "istore_2"; prefix 'l' with index 5 and load gives "lload v5".
		return new StringBuffer(10).append(info.bytecodeCommandPrefix).append(store?"store":"load").append(index<=3?"_":" v").append(index).toString();
	}
	
	/**
	 * @return the qualified class of the constructor replaced by this instruction.  null if there is none.
	 */
	String getReplacedConstructorClass() {
		if(!newInstructionsComputed)
			throw new IllegalStateException();
		return replacedConstructorClass;
	}
	
	/**
	 * creates ``ldc s-instruction''
	 */
	public static String getLoadStringCommand(String str) {
		return new StringBuffer("ldc \"").append(str).append("\"").toString();
	}
	
	/**
	 * used for replacing concurrent API methods.
	 * @throws IOException
	 */
	private List replacement(String methodReplacement,String location) throws IOException {
		// A wait call also writes one synchronization task for this location through SynchCoverage
		// before the rewrite.
		if(invokedMethodData.methodName.equals("wait"))
			SynchCoverage.writeTasks(location,methodInst.synchWriter,1);
		
		// The location string is pushed before the replacement call, so the replacement is
		// expected to take it as its extra last argument.
		methodInst.addingToStack(1);
		return Arrays.asList(new Object[]{getLoadStringCommand(location),methodReplacement});
	}
	private List regularTargetMethod(String location) {
		List insts = new LinkedList();
		// Each hook is added only if Registrar reports its id as registered; the call itself is
		// re-emitted unchanged between them.
		if(Registrar.hasRegistered(28)) insts.addAll(methodInst.getStringOnlyInst(location,"beforeConcurrentMethod"));
		insts.add(origInst_);
		if(Registrar.hasRegistered(29)) insts.addAll(methodInst.getStringOnlyInst(location,"afterConcurrentMethod"));
		return insts;
	}
	
	/**
	 * returns the instructions calling the methodExit method.
	 * @param location the code location.
	 * @param normal true if the method terminated normally and false if with an exception.
	 */
	static List beforeMethodExit(String location,boolean normal,MethodInstrumentor methodInst) {
		assert Registrar.hasRegistered(27);
		// Two extra slots: the location string and the boolean pushed as iconst_1 or iconst_0.
		methodInst.addingToStack(2);
		return Arrays.asList(new String[]{getLoadStringCommand(location),normal?"iconst_1":"iconst_0",ManagerInvocation.getManagerInvokeMethod("methodExit(java.lang.String,boolean)")});
	}
	
	/**
	 * Long and double take two stack slots, so their copies need dup2-family instructions.
	 */
	private static boolean isCategory2(String type) {
		return type.equals("long") || type.equals("double");
	}
	
	private List staticRead(FieldAccessData fieldAccData,String location) {
		// we don't need to put hooks around final fields.
		if(FinalFieldsHandler.getInstance().isFinal(fieldAccData.fieldName))
			return null;
		else {
			// The static and instance read builders share the same pair of Registrar ids.
			boolean regBefore = Registrar.hasRegistered(19);
			boolean regAfter = Registrar.hasRegistered(20);
			if(!regBefore&&!regAfter)
				return null;
			List insts = new LinkedList();
			if(regBefore)
				insts.addAll(Arrays.asList(new String[] {
						getLoadStringCommand(fieldAccData.fieldName),
						getLoadStringCommand(location),
						getLoadStringCommand(fieldAccData.type),
						ManagerInvocation.getManagerInvokeMethod("beforeStaticRead(java.lang.String,java.lang.String,java.lang.String)")
				}));
			// The original getstatic is re-emitted as text, so it is reparsed together with the
			// hook calls.
			insts.add(origInst_);
			// The value pushed by getstatic is copied so the after hook consumes the copy and the
			// original stays for the following code.
			if(regAfter) {
				if(fieldAccData.isCategory2)
					insts.add("dup2");
				else
					insts.add("dup");
				insts.add(getLoadStringCommand(fieldAccData.fieldName));
				insts.add(getLoadStringCommand(location));
				StringBuffer mmm = new StringBuffer("afterStaticRead_").append(fieldAccData.typeCode).append('(').append(fieldAccData.generalType).append(",java.lang.String,java.lang.String");
				if(!fieldAccData.isPrimitive) {
					insts.add(getLoadStringCommand(fieldAccData.type));
					mmm.append(",java.lang.String");
				}
				mmm.append(')');
				insts.add(ManagerInvocation.getManagerInvokeMethod(mmm));
			}
			// Example: an int read with the after hook needs dup plus two strings, giving 3. A
			// long read needs dup2 plus two strings, and a reference read needs dup plus three
			// strings, each giving 4.
			methodInst.addingToStack(regAfter ? (fieldAccData.isCategory2||!fieldAccData.isPrimitive ? 4 : 3) : (fieldAccData.isCategory2 ? 1 : 2));
			return insts;
		}
	}

	private List staticWrite(FieldAccessData fieldAccData,String location) {
		// we don't need to put hooks around final fields.
		if(FinalFieldsHandler.getInstance().isFinal(fieldAccData.fieldName))
			return null;
		else {
			boolean regBefore = Registrar.hasRegistered(21);
			boolean regAfter = Registrar.hasRegistered(22);
			if(!regBefore&&!regAfter)
				return null;
			List insts = new LinkedList();
			
			// The value about to be stored is on top. It is copied and passed to the before hook
			// together with the field name and location, plus the type name for references.
			if(regBefore) {
				if(fieldAccData.isCategory2)
					insts.add("dup2");
				else
					insts.add("dup");
				insts.add(getLoadStringCommand(fieldAccData.fieldName));
				insts.add(getLoadStringCommand(location));
				StringBuffer mmm = new StringBuffer("beforeStaticWrite_").append(fieldAccData.typeCode).append('(').append(fieldAccData.generalType).append(",java.lang.String,java.lang.String");
				if(!fieldAccData.isPrimitive) {
					insts.add(getLoadStringCommand(fieldAccData.type));
					mmm.append(",java.lang.String");
				}
				mmm.append(')');
				insts.add(ManagerInvocation.getManagerInvokeMethod(mmm));
			}
			
			// A second copy is taken before putstatic consumes the value, so the after hook still
			// sees what was written.
			if(regAfter) {
				if(fieldAccData.isCategory2)
					insts.add("dup2");
				else
					insts.add("dup");
			}
			
			insts.add(origInst_);
			
			if(regAfter) {
				insts.add(getLoadStringCommand(fieldAccData.fieldName));
				insts.add(getLoadStringCommand(location));
				StringBuffer mmm = new StringBuffer("afterStaticWrite_").append(fieldAccData.typeCode).append('(').append(fieldAccData.generalType).append(",java.lang.String,java.lang.String");
				if(!fieldAccData.isPrimitive) {
					insts.add(getLoadStringCommand(fieldAccData.type));
					mmm.append(",java.lang.String");
				}
				mmm.append(')');
				insts.add(ManagerInvocation.getManagerInvokeMethod(mmm));
			}
			
			// Example: a reference field with the before hook gives 2 + 1 + 1 = 4; a plain int
			// field with only the after hook stays at 2.
			int ptStackSize = 2;
			if(regBefore) ptStackSize++;
			if(!fieldAccData.isPrimitive||fieldAccData.isCategory2) ptStackSize++;
			methodInst.addingToStack(ptStackSize);
			
			return insts;
		}
	}

	private List instanceRead(FieldAccessData fieldAccData,String location) {
		// we don't need to put hooks around final fields.
		if(FinalFieldsHandler.getInstance().isFinal(fieldAccData.fieldName))
			return null;
		else {
			boolean regBefore = Registrar.hasRegistered(19);
			boolean regAfter = Registrar.hasRegistered(20);
			if(!regBefore&&!regAfter)
				return null;
			List insts = new LinkedList();

			// Stack holds the object reference. Copying it feeds beforeInstanceRead with the
			// object, field name, type and location in that order; a further copy is kept when
			// getfield must still run after the hook.
			if(regBefore) {
				insts.add("dup");
				insts.add(getLoadStringCommand(fieldAccData.fieldName));
				insts.add(getLoadStringCommand(fieldAccData.type));
				insts.add(getLoadStringCommand(location));
				insts.add(ManagerInvocation.getManagerInvokeMethod("beforeInstanceRead(java.lang.Object,java.lang.String,java.lang.String,java.lang.String)"));
				if(regAfter) insts.add("dup");
			}
			else {
				assert regAfter;
				insts.add("dup");
			}
			
			insts.add(origInst_);

			if(regAfter) {
				// After getfield the stack is object then value. dup_x1 or dup2_x1 puts a value
				// copy under the object, so the after hook consumes object and value and the
				// original value remains.
				if(fieldAccData.isCategory2)
					insts.add("dup2_x1");
				else
					insts.add("dup_x1");
				insts.add(getLoadStringCommand(fieldAccData.fieldName));
				insts.add(getLoadStringCommand(location));
				StringBuffer mmm = new StringBuffer("afterInstanceRead_").append(fieldAccData.typeCode).append("(java.lang.Object,").append(fieldAccData.generalType).append(",java.lang.String,java.lang.String");
				if(!fieldAccData.isPrimitive) {
					insts.add(getLoadStringCommand(fieldAccData.type));
					mmm.append(",java.lang.String");
				}
				mmm.append(')');
				insts.add(ManagerInvocation.getManagerInvokeMethod(mmm));
			}
			
			// Example: an int read with both hooks counts 4; a long or reference read with the
			// after hook counts 5.
			methodInst.addingToStack(regAfter ? (fieldAccData.isPrimitive&&!fieldAccData.isCategory2 ? 4 : 5) : (fieldAccData.isCategory2 ? 3 : 4));
			return insts;
		}
	}

	private List instanceWrite(FieldAccessData fieldAccData,String location) {
		// we don't need to put hooks around final fields.
		if(FinalFieldsHandler.getInstance().isFinal(fieldAccData.fieldName))
			return null;
		else {
			boolean regBefore = Registrar.hasRegistered(21);
			boolean regAfter = Registrar.hasRegistered(22);
			if(!regBefore&&!regAfter)
				return null;
			List insts = new LinkedList();

			// Stack holds object then value. For long and double, the six-step sequence leaves
			// object, value, object, value, the same result dup2 gives for a one-slot value, so
			// the hook gets its own copy of the pair.
			if(regBefore) {
				if(fieldAccData.isCategory2) {
					insts.add("dup2_x1");
					insts.add("pop2");
					insts.add("dup_x2");
					insts.add("dup_x2");
					insts.add("pop");
					insts.add("dup2_x1");
				}
				else
					insts.add("dup2");
				// Unlike the static builders, the location is pushed before the field name here.
				insts.add(getLoadStringCommand(location));
				insts.add(getLoadStringCommand(fieldAccData.fieldName));
				StringBuffer mmm = new StringBuffer("beforeInstanceWrite_").append(fieldAccData.typeCode).append("(java.lang.Object,").append(fieldAccData.generalType).append(",java.lang.String,java.lang.String");
				if(!fieldAccData.isPrimitive) {
					insts.add(getLoadStringCommand(fieldAccData.type));
					mmm.append(",java.lang.String");
				}
				mmm.append(')');
				insts.add(ManagerInvocation.getManagerInvokeMethod(mmm));
			}
			
			if(regAfter) {
				if(fieldAccData.isCategory2) {
					insts.add("dup2_x1");
					insts.add("pop2");
					insts.add("dup_x2");
					insts.add("dup_x2");
					insts.add("pop");
					insts.add("dup2_x1");
				}
				else
					insts.add("dup2");
			}
			
			insts.add(origInst_);
			
			if(regAfter) {
				insts.add(getLoadStringCommand(location));
				insts.add(getLoadStringCommand(fieldAccData.fieldName));
				StringBuffer mmm = new StringBuffer("afterInstanceWrite_").append(fieldAccData.typeCode).append("(java.lang.Object,").append(fieldAccData.generalType).append(",java.lang.String,java.lang.String");
				if(!fieldAccData.isPrimitive) {
					insts.add(getLoadStringCommand(fieldAccData.type));
					mmm.append(",java.lang.String");
				}
				mmm.append(')');
				insts.add(ManagerInvocation.getManagerInvokeMethod(mmm));
			}
			
			// Example: an int field with the before hook counts 5, and a double field with only
			// the after hook counts 3.
			int ptStackSize;
			if(regBefore)
				ptStackSize = fieldAccData.isPrimitive&&!fieldAccData.isCategory2 ? 5 : 6;
			else
				ptStackSize = fieldAccData.isPrimitive&&!fieldAccData.isCategory2 ? 2 : 3;
			methodInst.addingToStack(ptStackSize);
			return insts;
		}
	}
	
	/**
	 * Unlike the field builders, there is no final-field shortcut.
	 */
	private List arrayRead(TypeInfo info,String location) {
		boolean regBefore = Registrar.hasRegistered(23);
		boolean regAfter = Registrar.hasRegistered(24);
		if(!regBefore&&!regAfter)
			return null;
		List insts = new LinkedList();
		
		// Stack holds array reference and index. This copy feeds whichever hook runs next; with
		// both hooks a second copy is made so the after hook also gets the pair.
		insts.add("dup2");
		if(regBefore) {
			if(regAfter)
				insts.add("dup2");
			insts.add(getLoadStringCommand(location));
			insts.add(ManagerInvocation.getManagerInvokeMethod("beforeArrayCellRead(java.lang.Object,int,java.lang.String)"));
		}
		
		insts.add(origInst_);
		
		// After the load the stack is array, index, value. dup_x2 or dup2_x2 slides a value copy
		// under the pair so afterArrayCellRead takes array, index, value and location and the
		// loaded value remains.
		if(regAfter) {
			if(info.isCategory2)
				insts.add("dup2_x2");
			else
				insts.add("dup_x2");
			insts.add(getLoadStringCommand(location));
			insts.add(ManagerInvocation.getManagerInvokeMethod(new StringBuffer("afterArrayCellRead_").append(info.asMethodNamePart).append("(java.lang.Object,int,").append(info.asParameter).append(",java.lang.String)")));
		}
		
		// Example: an int array with only the after hook counts 3, while a double array with the
		// after hook, or any array with both hooks, counts 5.
		methodInst.addingToStack(regAfter&&(regBefore||info.isCategory2) ? 5 : 3);
		return insts;
	}
	
	/**
	 * Stack holds array, index and value. The value is parked in the local slot at
	 * methodInst.freeLocal so the array and index pair can be copied for the hooks, then reloaded
	 * for the store and for each hook call.
	 */
	private List arrayWrite(String location) {
		boolean regBefore = Registrar.hasRegistered(25);
		boolean regAfter = Registrar.hasRegistered(26);
		if(!regBefore&&!regAfter)
			return null;
		TypeInfo info = new TypeInfo(origInst);
		int localNum = methodInst.freeLocal;
		String store = getStoreOrLoadCommand(info,localNum,true);
		String load = getStoreOrLoadCommand(info,localNum,false);
		List insts = new LinkedList();
		
		insts.add(store);
		insts.add("dup2");
		if(regBefore) {
			if(regAfter) insts.add("dup2");
			insts.add(getLoadStringCommand(location));
			insts.add(load);
			insts.add(ManagerInvocation.getManagerInvokeMethod(new StringBuffer("beforeArrayCellWrite_").append(info.asMethodNamePart).append("(java.lang.Object,int,java.lang.String,").append(info.asParameter).append(')')));
		}
		// Reloads the value onto the remaining array and index so the original store runs on its
		// usual operands.
		insts.add(load);
		
		insts.add(origInst_);
		
		// With only the after hook, the single dup2 copy made earlier is still below the stack top
		// and becomes this call's array and index.
		if(regAfter) {
			insts.add(getLoadStringCommand(location));
			insts.add(load);
			insts.add(ManagerInvocation.getManagerInvokeMethod(new StringBuffer("afterArrayCellWrite_").append(info.asMethodNamePart).append("(java.lang.Object,int,java.lang.String,").append(info.asParameter).append(')')));
		}
		
		// Claims one local slot, or two for long and double, so later rewrites do not reuse the
		// parked value's slot.
		methodInst.usingLocals(info.isCategory2 ? 2 : 1);
		methodInst.addingToStack(regBefore&&regAfter ? 5 : 3);
		return insts;
	}
	
	/**
	 * Type and field name parsed from a getstatic, putstatic, getfield or putfield text, plus the
	 * hook name suffix and parameter type derived from them.
	 */
	private static class FieldAccessData {
		final String fieldName;
		final String type;
		final boolean isPrimitive;
		final boolean isCategory2;
		final String typeCode;
		final String generalType;
		
		FieldAccessData(String fieldAccStr) throws BytecodeSurpriseException {
			final Matcher m = FIELD_ACCESS.matcher(fieldAccStr);
			// Any text not matching FIELD_ACCESS as a whole is rejected with
			// BytecodeSurpriseException instead of being left unchanged.
			if(!m.matches()) throw new BytecodeSurpriseException();
			type = m.group(1);
			fieldName = m.group(2);
			isPrimitive = PRIMTIVE_TYPES.contains(type);
			isCategory2 = InstructionInstrumentor.isCategory2(type);
			// Primitive fields name the hook after their type, such as
			// afterStaticRead_int(int,...); every other type uses the suffix ref and passes
			// java.lang.Object.
			if(isPrimitive) {
				typeCode = type;
				generalType = type;
			}
			else {
				typeCode = "ref";
				generalType = "java.lang.Object";
			}
		}
	}
	
	private static class TypeInfo {
		/**
		 * asMethodNamePart: will be: int,long,float,double,byte,short,char,ref
		 * asParameter: will be a primitive name or java.lang.Object.
		 */
		final String asMethodNamePart;
		final String asParameter;
		final char bytecodeCommandPrefix;
		final boolean isCategory2;
		
		/**
		 * Both the load and the store opcode of one element type map to the same values, so one
		 * TypeInfo serves array reads and writes.
		 */
		TypeInfo(BaseInstruction ins) {
			switch(ins.getOpCode()) {
			case 46: // iaload
			case 79: // iastore
				asMethodNamePart = "int";
				bytecodeCommandPrefix = 'i';
				break;
			case 47: // laload
			case 80: // lastore
				asMethodNamePart = "long";
				bytecodeCommandPrefix = 'l';
				break;
			case 48: // faload
			case 81: // fastore
				asMethodNamePart = "float";
				bytecodeCommandPrefix = 'f';
				break;
			case 49: // daload
			case 82: // dastore
				asMethodNamePart = "double";
				bytecodeCommandPrefix = 'd';
				break;
			case 50: // aaload
			case 83: // aastore
				asMethodNamePart = "ref";
				asParameter = "java.lang.Object";
				bytecodeCommandPrefix = 'a';
				isCategory2 = false;
				// Returns early because every final field is already assigned; the shared code
				// after the switch applies only to primitive element types.
				return;
			case 51: // baload
			case 84: // bastore
				asMethodNamePart = "byte";
				bytecodeCommandPrefix = 'i';
				break;
			case 52: // caload
			case 85: // castore
				asMethodNamePart = "char";
				bytecodeCommandPrefix = 'i';
				break;
			case 53: // saload
			case 86: // sastore
				asMethodNamePart = "short";
				bytecodeCommandPrefix = 'i';
				break;
			default:
				// Only the sixteen array load and store opcodes are accepted.
				throw new IllegalArgumentException();
			}
			assert !asMethodNamePart.equals("ref");
			asParameter = asMethodNamePart;
			isCategory2 = InstructionInstrumentor.isCategory2(asMethodNamePart);
		}
	}

	private static class InvokedMethodData {
		/**
		 * looks like: java.lang.Class
		 */
		final String fullClass;
		final String methodName;
		final String packageName;
		final String arguments;
		
		// GROUPS: 1=package name, 2=class name, 3=method name, 4=arguments
		private static final Pattern INVOKE_METHOD_PATTERN = Pattern.compile("invoke(?:[a-z]{6,9}+) (?:\\S++) ((?:\\w++\\.)*)([^ .]++)\\.([^ .(]++)\\(([^)]*)\\)");
		
		InvokedMethodData(String str) throws BytecodeSurpriseException {
			Matcher m = INVOKE_METHOD_PATTERN.matcher(str);
			// lookingAt needs only a prefix of the text to match, so anything after the closing
			// parenthesis is ignored.
			if(m.lookingAt()) {
				packageName = m.group(1);
				String className = m.group(2);
				methodName = m.group(3);
				arguments = m.group(4);
				fullClass = new StringBuffer().append(packageName).append(className).toString();
			}
			else {
				throw new BytecodeSurpriseException(str);
			}
		}
	}
}

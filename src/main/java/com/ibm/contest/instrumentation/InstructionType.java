/*
 * Maps a JVM opcode to one of a fixed set of category constants that InstructionInstrumentor uses
 * to decide how, and whether, an instruction is rewritten. Opcodes not listed in getType fall into
 * NOT_INTERESTING.
 */
package com.ibm.contest.instrumentation;

import com.ibm.toad.cfparse.instruction.BaseInstruction;

/**
 * A few categories of instructions we care about.
 */
class InstructionType {
	static final int RETURN = 0;
	static final int TAGGED_JUMP = 1;
	static final int BRANCH = 2;
	static final int MONITORENTER = 3;
	static final int MONITOREXIT = 4;
	static final int INSTANCE_READ = 5;
	static final int INSTANCE_WRITE = 6;
	static final int STATIC_READ = 7;
	static final int STATIC_WRITE = 8;
	static final int ARRAY_READ = 9;
	static final int ARRAY_WRITE = 10;
	static final int NON_INTERFACE_METHOD_INVOCATION = 11;
	static final int UNTAGGED_JUMP = 12;
	static final int SWITCH = 13;
	static final int VAR_LOAD = 14;
	static final int VAR_STORE = 15;
	static final int NOT_INTERESTING = 16;
	
	/**
	 * Only reference loads and stores count as VAR_LOAD and VAR_STORE; primitive local accesses
	 * return NOT_INTERESTING.
	 */
	static int getType(BaseInstruction inst) {
		switch(inst.getOpCode()) {
		// aload, aload_0 .. aload_3
		case 25:
		case 42:
		case 43:
		case 44:
		case 45:
			return VAR_LOAD;
		// xaload
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
			return ARRAY_READ;
		// astore, astore_0 .. astore_3
		case 58:
		case 75:
		case 76:
		case 77:
		case 78:
			return VAR_STORE;
		// xastore
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
			return ARRAY_WRITE;
		// conditional jumps
		case 153:
		case 154:
		case 155:
		case 156:
		case 157:
		case 158:
		case 159:
		case 160:
		case 161:
		case 162:
		case 163:
		case 164:
		case 165:
		case 166:
		// The ifnull and ifnonnull opcodes join the comparison branches above.
		case 198:
		case 199:
			return BRANCH;
		// goto, jsr, goto_w, jsr_w
		case 167:
		case 168:
		case 200:
		case 201:
			return TAGGED_JUMP;
		// ret, athrow
		case 169:
		// Both are jumps whose target is not encoded in the instruction itself.
		case 191:
			return UNTAGGED_JUMP;
		// tableswitch, lookupswitch
		case 170:
		case 171:
			return SWITCH;
		// xreturn, return
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
			return RETURN;
		case 178: // getstatic
			return STATIC_READ;
		case 179: // putstatic
			return STATIC_WRITE;
		case 180: // getfield
			return INSTANCE_READ;
		case 181: // putfield
			return INSTANCE_WRITE;
		// invokevirtual, invokespecial, invokestatic
		case 182:
		case 183:
		case 184:
			// invokeinterface is not listed, so interface calls are reported as NOT_INTERESTING
			// and never parsed.
			return NON_INTERFACE_METHOD_INVOCATION;
		case 194:
			return MONITORENTER;
		case 195:
			return MONITOREXIT;
		default:
			return NOT_INTERESTING;
		}
	}

	static boolean isBranch(BaseInstruction inst) {
		return getType(inst)==InstructionType.BRANCH;
	}
}

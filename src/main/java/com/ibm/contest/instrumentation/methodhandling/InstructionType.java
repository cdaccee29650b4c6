package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.toad.cfparse.instruction.BaseInstruction;

/**
 * Sorts bytecode instructions into the categories the instrumentor handles. The category codes are
 * plain ints, and getType returns exactly one of them.
 */
class InstructionType {
  static final int RETURN = 0, 
                   TAGGED_JUMP = 1, 
                   BRANCH = 2,
                   MONITORENTER = 3,
                   MONITOREXIT = 4,
                   INSTANCE_READ = 5,
                   INSTANCE_WRITE = 6,
                   STATIC_READ = 7,
                   STATIC_WRITE = 8,
                   ARRAY_READ = 9,
                   ARRAY_WRITE = 10,
                   NON_INTERFACE_METHOD_INVOCATION = 11,
                   UNTAGGED_JUMP = 12,
                   SWITCH = 13,
                   VAR_LOAD = 14,
                   VAR_STORE = 15,
                   NOT_INTERESTING = 16;
  
  /**
   * Maps the raw JVM opcode to a category. Any opcode not listed, including loads and stores of
   * non-reference locals, yields NOT_INTERESTING.
   */
  static int getType(BaseInstruction instruction) {
    switch(instruction.getOpCode()) {
    case 153: // ifeq
    case 154: // ifne
    case 155: // iflt
    case 156: // ifge
    case 157: // ifgt
    case 158: // ifle
    case 159: // if_icmpeq
    case 160: // if_icmpne
    case 161: // if_icmplt
    case 162: // if_icmpge
    case 163: // if_icmpgt
    case 164: // if_icmple
    case 165: // if_acmpeq
    case 166: // if_acmpne
    case 198: // ifnull
    case 199: // ifnonnull
    {
      return BRANCH;
    }
    case 167: // goto
    case 168: // jsr
    case 200: // goto_w
    case 201: // jsr_w
    {
      return TAGGED_JUMP;
    }
    // These leave the instruction without a label naming the target, unlike goto and jsr.
    case 169: // ret: untagged jump
    case 191: // athrow: untagged jump
    {
      return UNTAGGED_JUMP;
    }
    case 170: // tableswitch
    case 171: // lookupswitch
    {
      return SWITCH;
    }
    case 172: // ireturn
    case 173: // lreturn
    case 174: // freturn
    case 175: // dreturn
    case 176: // areturn
    case 177: // return
    {
      return RETURN;
    }
    case 178: // getstatic
    {
      return STATIC_READ;
    }
    case 179: // putstatic
    {
      return STATIC_WRITE;
    }
    case 180: // getfield
    {
      return INSTANCE_READ;
    }
    case 181: // putfield
    {
      return INSTANCE_WRITE;
    }
    case 46: // iaload
    case 47: // laload
    case 48: // faload
    case 49: // daload
    case 50: // aaload
    case 51: // baload
    case 52: // caload
    case 53: // saload
    {
      return ARRAY_READ;
    }
    case 79: // iastore
    case 80: // lastore
    case 81: // fastore
    case 82: // dastore
    case 83: // aastore
    case 84: // bastore
    case 85: // castore
    case 86: // sastore
    {
      return ARRAY_WRITE;
    }
    case 182: // invokevirtual
    case 183: // invokespecial
    case 184: // invokestatic
    {
      return NON_INTERFACE_METHOD_INVOCATION;
    }
    case 194: // monitorenter
    {
      return MONITORENTER;
    }
    case 195: // monitorexit
    {
      return MONITOREXIT;
    }
    // Only reference-typed local loads and stores are classified.
    case 42: // aload_0
    case 43: // aload_1
    case 44: // aload_2
    case 45: // aload_3
    case 25: // aload
    {
      return VAR_LOAD;
    }
    case 75: // astore_0
    case 76: // astore_1
    case 77: // astore_2
    case 78: // astore_3
    case 58: // astore
    {
      return VAR_STORE;
    }
    default:
    {
      return NOT_INTERESTING;
    }
    }
  }
  
  /**
   * True only for conditional branches. goto and jsr are TAGGED_JUMP, so they do not count.
   */
  static boolean isBranch(BaseInstruction instruction) {
    return getType(instruction) == BRANCH;
  }
}

/*
 * Lists the constructor and destructor variants. A two-level table maps a letter and then a digit
 * to a variant; for example, C2 gives BASE_OBJECT_CTR and D0 gives DELETING_DTR. A null
 * presentationSuffix marks the complete variants, which DemangledFunc shows as a plain in-source
 * signature. The others get their suffix appended.
 */
package com.ibm.contest.shared.gnudemangler;

import java.util.HashMap;
import java.util.Map;

public enum CtrDtrType
{
    COMPLETE_CTR(true, null),
    BASE_OBJECT_CTR(true, "BASE_OBJ"),
    ALLOCATING_CTR(true, "ALLOC"),
    COMPLETE_DTR(false, null),
    DELETING_DTR(false, "DEL"),
    BASE_OBJECT_DTR(false, "BASE_OBJ"),
    ;
    final String presentationSuffix;
    public final boolean isCtr;
    /**
     * Outer key is C or D; inner key is the digit that picks the variant.
     */
    private static final Map<Character, Map<Character, CtrDtrType>> LETTER_CODE_TO_NUMBER_CODES;

    static {
        Map<Character, CtrDtrType> CtrCodes = new HashMap<Character, CtrDtrType>(4);
        Map<Character, CtrDtrType> DtrCodes = new HashMap<Character, CtrDtrType>(4);
        CtrCodes.put('1', COMPLETE_CTR);
        CtrCodes.put('2', BASE_OBJECT_CTR);
        CtrCodes.put('3', ALLOCATING_CTR);
        DtrCodes.put('0', DELETING_DTR);
        DtrCodes.put('1', COMPLETE_DTR);
        DtrCodes.put('2', BASE_OBJECT_DTR);
        LETTER_CODE_TO_NUMBER_CODES = new HashMap<Character, Map<Character, CtrDtrType>>(2);
        LETTER_CODE_TO_NUMBER_CODES.put('C', CtrCodes);
        LETTER_CODE_TO_NUMBER_CODES.put('D', DtrCodes);
    }

    private CtrDtrType(boolean isCtr_, String presentationSuffix_) {
        isCtr = isCtr_;
        presentationSuffix = presentationSuffix_;
    }

    static CtrDtrType demangleIfCurIsOne(Context context) throws FormatException {
        // If the current character is neither C nor D, this returns null without consuming.
        // Otherwise the letter is consumed first, and the digit lookup that follows is marked
        // obligatory.
        Map<Character, CtrDtrType> numberCodes = context.getMappedValueIfCurIsAKey(LETTER_CODE_TO_NUMBER_CODES,
                Obligatory.NO);
        if (numberCodes == null) return null;
        else return context.getMappedValueIfCurIsAKey(numberCodes, Obligatory.YES);
    }
}

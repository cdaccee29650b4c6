/*
 * Builds space-separated location strings of the form "dir file method type line serial" for
 * instrumented instructions in one method. Each single-line request bumps a counter keyed by line
 * and instruction type, so repeated instructions of the same type on the same line get increasing
 * serials. Multi-line basic blocks instead get a line-set string and a fixed serial of 0, without
 * touching any counter.
 */
package com.ibm.contest.codelocation;

import com.ibm.contest.ListenerType;
import com.ibm.contest.shared.MutableInt;
import com.ibm.contest.shared.NumSetUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

public class LocationGeneratorForMethod
{
    private final String srcFileStr;
    private final String dirStr;
    private final String method;

    /**
     * Immutable map key pairing a source line with an instruction type; the hash is computed once
     * in the constructor.
     */
    private static class InMethodIdentifier
    {
        final int sourceLine;
        final ListenerType instructionType;
        final int hashcode;
        
        InMethodIdentifier(int sourceLine, ListenerType instructionType)
        {
            this.sourceLine = sourceLine;
            this.instructionType = instructionType;
            this.hashcode = computeHashCode(sourceLine, instructionType);
        }
    
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof InMethodIdentifier))
            {
                return false;
            }

            InMethodIdentifier other = (InMethodIdentifier) obj;

            // Enum constants are singletons, so identity comparison of the types is enough.
            return other.instructionType == this.instructionType && other.sourceLine == this.sourceLine;
        }

        @Override
        public int hashCode()
        {
            return hashcode;
        }
    }

    private static <T extends Enum<T>> int computeHashCode(int sourceLine, T instructionType)
    {
        assert instructionType != null;
        return (17 * 37 + sourceLine) * 37 + instructionType.hashCode(); 
    }

    /**
     * Counters live per generator instance, so serials restart for every generator created.
     */
    private Map<InMethodIdentifier, MutableInt> sourceLineToSerialNumber;
    
    
    private static final int DUMMY_SERIAL_NUM_FOR_MULTILINE_BLOCKS = 0;


    LocationGeneratorForMethod(final String srcFileStr, final String dirStr, final String method)
    {
        sourceLineToSerialNumber = new HashMap<InMethodIdentifier, MutableInt>();
        this.srcFileStr = srcFileStr; 
        this.dirStr = dirStr;
        // The method name must hold no spaces because it becomes one space-separated token; this
        // is checked only with assertions enabled.
        assert method.indexOf(' ') == -1;
        this.method = method; 
    }
    
    /**
     * A second call with the same type and line returns a string whose serial is one higher than
     * the first.
     */
    public String getForSingleLine(final ListenerType instructionType, final int sourceLine)
    {
        final int serialNumber = increment(sourceLine, instructionType);
    
        return getFor(instructionType, Integer.toString(sourceLine), serialNumber);
    }
    
    private String getFor(final ListenerType instructionType, final String lineStr, final int serialNumber)
    {
        final String typeStr = getTypeStr(instructionType);
        final StringBuilder locationStrBuilder = new StringBuilder(dirStr);
        // The token order matches the column order in LocationFields: directory, file, method,
        // opType, line, serialNumber.
        locationStrBuilder.append(' ').append(srcFileStr).append(' ').append(method).append(' ').append(typeStr).append(' ').append(lineStr).append(' ').append(serialNumber);
        return locationStrBuilder.toString();
    }



    private String getTypeStr(final ListenerType instructionType)
    {
        // Each listed constant returns directly; any constant without a case reaches the
        // AssertionError, which is thrown whether or not assertions are enabled.
        switch (instructionType)
        {
            case THREAD_BEGIN:
                return "tb";
            case METHOD_ENTRY:
                return "me";
            case BASIC_BLOCK: 
                return "bb";
            case BEFORE_MONITOR_ENTER:
                return "bme";
            case AFTER_MONITOR_ENTER:
                return "ame";
            case BEFORE_MONITOR_EXIT:
                return "bmx";
            case AFTER_MONITOR_EXIT:
                return "amx";
            case BEFORE_START:
                return "st";
            case BEFORE_WAIT:
                return "wt";
            case BEFORE_NOTIFY:
                return "nt";
            case BEFORE_JOIN:
                return "jn";
            case BEFORE_INTERRUPT:
                return "in";
            case BEFORE_VAR_READ:
                return "br";
            case AFTER_VAR_READ:
                return "ar";
            case BEFORE_VAR_WRITE:
                return "bw";
            case AFTER_VAR_WRITE:
                return "aw";
            case BEFORE_ARRAY_CELL_READ:
                return "bar";
            case AFTER_ARRAY_CELL_READ:
                return "aar";
            case BEFORE_ARRAY_CELL_WRITE:
                return "baw";
            case AFTER_ARRAY_CELL_WRITE:
                return "aaw";
            case METHOD_EXIT:
                return "mx";
            case BEFORE_CONCURRENT_METHOD:
                return "bc";
            case AFTER_CONCURRENT_METHOD:
                return "ac";
            case TIMEOUT_METHODS:
                return "to";
            case UDP:
                return "udp";
        }
        
        throw new AssertionError("instruction type: " + instructionType);
    }

    private int increment(final int sourceLine, final ListenerType instructionType)
    {
        // A new key is built on each call, but equals and hashCode compare by value, so an
        // existing counter is found.
        InMethodIdentifier instId = new InMethodIdentifier(sourceLine, instructionType);
        MutableInt val = sourceLineToSerialNumber.get(instId);
        
    
        if (val == null)
        {
            val = new MutableInt();
            sourceLineToSerialNumber.put(instId, val);
        }
        
        val.increment();
        
        return val.intValue();
    }

    /**
     * A fixed six-token string in the same format, not tied to any generator's counters.
     */
    public static String getDummyConcurrentEventLocation()
    {
        return "DummyDir DummyFile.java DummyMethod dummy 1 1";
    }

    public String getForBasicBlockLines(final SortedSet<Integer> lines)
    {
        // A one-line block goes through the counter, like other single-line instructions; an empty
        // set takes the multi-line path.
        if (lines.size() == 1)
        {
            final int sourceLine = lines.first();
            return getForSingleLine(ListenerType.BASIC_BLOCK, sourceLine);
        }
        
        return getForMultiLineBasicBlock(lines);
    }

    private String getForMultiLineBasicBlock(final SortedSet<Integer> lines)
    {
        final String lineStr = NumSetUtils.numSetToString(lines);
        return getFor(ListenerType.BASIC_BLOCK, lineStr, DUMMY_SERIAL_NUM_FOR_MULTILINE_BLOCKS);
    }
}

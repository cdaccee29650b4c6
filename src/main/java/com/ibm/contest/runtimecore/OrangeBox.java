package com.ibm.contest.runtimecore;

import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.AfterArrayCellReadListener;
import com.ibm.contest.runtime.AfterArrayCellWriteListener;
import com.ibm.contest.runtime.AfterVarReadListener;
import com.ibm.contest.runtime.AfterVarWriteListener;
import com.ibm.contest.runtime.TestResetListener;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.utils.Miscellaneous;
import com.ibm.contest.utils.ProgramLocationParser;
import com.ibm.contest.utils.WeakIdentityHashMap;

import java.io.PrintStream;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The {@link OrangeBox} records the last values of static and instance variables and of array
 * cells, as reported through the ConTest access listeners, and prints them on request through
 * {@link #printReport}.
 * <p>
 * Two maps hold the recorded data:
 * <br/> 1. A map from an owning instance (or <code>null</code> for static variables) to a
 * {@link OneInstanceVars} object, which maps variable names to {@link ValuesQueue} objects.
 * <br/> 2. A map from an array instance to an {@link ArrayInfo} object, which maps cell indexes
 * to {@link ValuesQueue} objects.
 * <p>
 * A {@link ValuesQueue} keeps the last N accesses (N is set by the "last_values_size" property,
 * default 2), each as a {@link ValueEntry} holding the value, the program location, the accessing
 * {@link Thread} and whether it was a read or a write, plus a pointer to the last write.
 * <p>
 * When the last written value of a variable or cell is an array that has recorded cell accesses,
 * the cells are reported too; an array that was already reported is only noted, which also
 * prevents endless reporting of cyclic structures.
 */
public final class OrangeBox implements AfterArrayCellReadListener, AfterArrayCellWriteListener, AfterVarReadListener, 
                                           AfterVarWriteListener, TestResetListener {

    // ===================================================== The static part:

    private static volatile OrangeBox instance = null;
    
    // ===================================================== Initialization and local types:
    
    /**
     * Creates the {@link OrangeBox} instance if it is turned on in the properties,
     * and registers it as a listener.
     */
    static void initialize(ContestPropertiesHolder props) {
        // This throws only if an earlier call created the instance. With orange_box off the
        // instance stays null, and a repeated call passes.
        if (instance != null) {
            throw new RuntimeException("OrangeBox: initialized twice");
        }
        // Check if the Orange-Box should be started:
        if (props.getBooleanProperty("orange_box", false)) {
            // Set the size of the orange-box, from the properties:
            int size = props.getIntProperty("last_values_size", ContestProperties.P_DEFAULT_ORANGE_BOX_SIZE);
            // Forgetting mode uses weak identity maps, so recorded instances and arrays can still
            // be collected. Otherwise the identity maps keep every accessed object reachable for
            // the rest of the run.
            boolean isForgetting = props.getBooleanProperty("forgetting_orange_box", false);
            // A size below 1 falls back to 2, so every queue keeps at least the newest access.
            if (size < 1) {
                // Invalid size: 
                VerbosePrinter.verbosePrint("illegal orange-box size: " + size + ", using default", VerbosePrinter.USER_ERROR);
                size = ContestProperties.P_DEFAULT_ORANGE_BOX_SIZE;  // default
            }
            VerbosePrinter.verbosePrint("Orange-box is turned on, " + 
                   (isForgetting ? "" : "non-") + "forgetting mode, size is " + size, VerbosePrinter.INFORMATORY);
            
            // create the instance:
            instance = new OrangeBox(size, isForgetting);
            
            // assert all interfaces are requested:
            int count = Registrar.addAsAllTypes(instance);
            // Five is the number of listener interfaces in the implements clause, and it must
            // change if that clause changes. It is checked only when assertions are enabled.
            assert count == 5;
        }
        else {
            VerbosePrinter.verbosePrint("orange-box is off", VerbosePrinter.INFORMATORY);
        }
    }

    /**
     * The number of last accesses that are kept for each variable or array cell.
     */
    private final int size;
    
    /**
     * Maps an owning instance (or <code>null</code> for static variables) to its {@link OneInstanceVars}.
     */
    private final Map instanceToVars;

    /**
     * Maps an array instance to its {@link ArrayInfo}.
     */
    private final Map arrayRefToData;

    /**
     * Counter used to number {@link OneInstanceVars} objects in creation order.
     */
    private int instanceNum = 0;

    
    // ===================================================== Internal classes and types:
    
    /** 
     * A {@link ValueEntry} is created upon every access, and consists of the value (an
     * {@link Object} reference, wrapping primitives), the program location string,
     * the {@link Thread} that accessed it, and a flag that
     * specifies whether it has been read or written. 
     */
    private static class ValueEntry {
        private final Object value; // may be a wrapped primitive or a plain object or null.
        private final String location;
        private final Thread thread;
        private final boolean isRead;   // recorded access is "read" or "write".
        
        ValueEntry(Object val, String loc, boolean asread) {
            value = val;
            location = loc;
            // The thread is taken when the entry is built. This is correct only because the
            // listener events record on the accessing thread itself.
            thread = Thread.currentThread();
            isRead = asread;
        }
        
        /**
         * Output this entry into the stream: the value, the source location and the accessing thread.
         */
        void report(PrintStream out, int indent) {
            String spaces = getIndentString(indent);
            out.print(spaces);
            out.print(Miscellaneous.getValueObjectString(value));
            out.print(isRead ? ", read at " : ", written at ");
           
            out.print(new ProgramLocationParser(this.location).getSourceLocation());
            
            out.print(" by thread: ");
            out.println(Miscellaneous.getThreadString(this.thread));
        }
    }
    
    /**
     * A {@link ValuesQueue} keeps the last accesses of a single variable or array cell,
     * newest first, limited to {@link OrangeBox#size} entries, and additionally holds a
     * pointer ({@link #lastWrite}) to the last write.
     */
    private class ValuesQueue {
        final LinkedList queue = new LinkedList();
        
        /**
         * The last write access, which may already have left the queue.
         */
        ValueEntry lastWrite = null;
        
        void access(Object value, String location, boolean isRead) {
            ValueEntry ve = new ValueEntry(value, location, isRead);
            // The queue is newest first and never longer than size after this call. With size 2
            // and accesses W1, R1, R2, the queue ends as [R2, R1]. W1 has left it but is still
            // held in lastWrite, so the report prints it under "Last write:".
            queue.addFirst(ve);
            if (queue.size() > size) {
                queue.removeLast();
            }
                
            // Remember the most recent write:
            if (!isRead) {
                // lastWrite is replaced only by writes and is never cleared. It can therefore
                // point to an entry that has already left the queue.
                lastWrite = ve;
            }
        }

        void report(PrintStream out, int indent, Set arraysReported) {
            String spaces = getIndentString(indent);
            
            // Here the queue of the specific variable is printed:
            ListIterator iter = queue.listIterator();
            boolean isFirst = true;
            boolean reportedWriteIsInQueue = false;
            while (iter.hasNext()) {
                ValueEntry ve = (ValueEntry)(iter.next());
                assert ve != null;
                out.print(spaces);
                if (isFirst) {
                    out.println("Last access:");
                    isFirst = false;
                }
                else {
                    out.println("Prior to that:");
                }
                ve.report(out, indent + INDENT_UNIT);
                // This is an identity check, because each access creates a distinct entry. It
                // tells whether the last write was already printed as part of the queue.
                if (ve == lastWrite) {
                    reportedWriteIsInQueue = true;
                }
            }
            // With only reads recorded there is no written value, so no array is followed.
            if (lastWrite == null) {
                // Only reads were recorded, so there is no last written value:
                return;
            }
            if (!reportedWriteIsInQueue) {
                // The last write has already left the queue:
                out.print(spaces);
                out.println("Last write:");
                lastWrite.report(out, indent + INDENT_UNIT);
            }
            
            // Check if it has 'array'-type value:
            Object lastVal = lastWrite.value;
            // This reads arrayRefToData without taking its lock, so report must only run while the
            // caller holds that lock, as printReport_ does. Only references that were recorded
            // through arrayCellAccess have an entry; wrapped primitives and other objects return
            // null here.
            ArrayInfo ai = (ArrayInfo)arrayRefToData.get(lastVal);
            if (ai != null) {
                out.println();
                out.print(spaces + "Last value is an array - ");
                // arraysReported is shared across the whole report. It stops cyclic structures
                // from recursing forever: an Object[] a with a[0] == a is printed once, and its
                // own cell then prints "reported above".
                if (arraysReported.contains(lastVal)) {
                    out.println("reported above"); 
                }
                else {
                    // The array is added before its cells are walked, so a cell whose last write
                    // is the same array already finds it in the set.
                    arraysReported.add(lastVal);
                    out.println("here is the cells access info:");
                    ai.report(out, indent, arraysReported);
                }
            }
        }
    }
    
    /**
     * An {@link ArrayInfo} object holds information about one array.
     * It holds a sorted map ("index2values") from an {@link Integer} cell index to a
     * {@link ValuesQueue} that keeps the previous values of that cell.
     */
    private class ArrayInfo {
        /**
         * The map is sorted so that cells are reported in ascending index order.
         */
        private final TreeMap index2values = new TreeMap();
            // ^- from Integer to ValuesQueue 
        
        void access(int arrayIndex, Object value, String location, boolean isRead) {
            // TreeMap compares Integer keys by value, so a new wrapper on each call still finds
            // the existing cell entry.
            Integer indexWrp = new Integer(arrayIndex);
            ValuesQueue vq = (ValuesQueue)index2values.get(indexWrp);
            if (vq == null) {
                vq = new ValuesQueue();
                index2values.put(indexWrp, vq);
            }
            vq.access(value, location, isRead);
        }

        void report(PrintStream out, int indent, Set arraysReported) {
            String spaces = getIndentString(indent);
            Iterator iter = index2values.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)(iter.next());
                out.print(spaces);
                out.print("At index ");
                out.print(entry.getKey());
                out.println(':');
                ValuesQueue vq = (ValuesQueue)entry.getValue();
                vq.report(out, indent + INDENT_UNIT, arraysReported);
            }
            out.println();
        }
    }    
    
    /**
     * Holds the variables of one instance (or the static variables): a sorted map from
     * variable name to the {@link ValuesQueue} of that variable.
     * <br/>
     * Each object gets a sequential number, which is used to order instances in the report.
     */
    private class OneInstanceVars {
        /**
         * The map is sorted so that variables are reported alphabetically by name.
         */
        final TreeMap varsToData = new TreeMap();
            // ^- from String to ValuesQueue 
        final int instNum;
        
        OneInstanceVars(int num) {
            instNum = num;
        }
        
        void access(String varName, Object value, String location, boolean isRead) {
            ValuesQueue vq = (ValuesQueue)varsToData.get(varName);
            if (vq == null) {
                vq = new ValuesQueue();
                varsToData.put(varName, vq);
            }
            vq.access(value, location, isRead);
        }

        void report(String filter, PrintStream out, int indent, Set arraysReported) {
            boolean isFound = false;
            String prefix = getIndentString(indent) + "Variable: ";
            Iterator iter = varsToData.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)(iter.next());
                
                final String varName = (String)entry.getKey();
                // The filter is a case-sensitive substring match, so "cnt" matches both "cnt" and
                // "maxcnt". indexOf gives -1 when absent, so "<= -1" is the same as "== -1".
                if (filter != null && varName.indexOf(filter) <= -1) {
                    // filtered-out
                    continue;
                }
                
                out.print(prefix);
                out.println(varName);
                ValuesQueue vq = (ValuesQueue)entry.getValue();
                vq.report(out, indent + INDENT_UNIT, arraysReported);
                isFound = true;
            }
            // A OneInstanceVars exists only after an access, so its map is never empty. This line
            // therefore prints only when a non-null filter matched nothing, once per instance.
            if (!isFound) {
                out.println(getIndentString(indent) + "No variable matched the given filter"); 
            }
        }
    }
    
    /**
     * Groups instances for the report: a map sorted by class name, whose values are sets of
     * {@link InstanceReportData} sorted by the instance number.
     */
    private static class DataByClass {
        Map instancesByClass = new TreeMap(CLASS_BY_NAME_COMPARATOR); // key is Class, value is TreeSet of InstanceReportData objects.
        

        /**
         * An entry of the per-class set, pairing an instance with its {@link OneInstanceVars}.
         */
        private static class InstanceReportData {
            /**
             * The number is copied here so the comparator does not have to reach into oiv.
             */
            int instNum;
            
            Object instance;
            OneInstanceVars oiv;
        }
        
        void addInstance(Object instance, OneInstanceVars oiv) {
            assert instance != null;
            
            // Try to retrieve:
            Class c = instance.getClass();
            TreeSet instancesOfThisClass = (TreeSet)instancesByClass.get(c);
            if (instancesOfThisClass == null) {
                // This class was not entered yet:
                instancesOfThisClass = new TreeSet(INSTANCE_BY_NUMBER_COMPARATOR);
                instancesByClass.put(c, instancesOfThisClass);
            }
            
            // now just add instance to the set:
            InstanceReportData ird = new InstanceReportData();
            ird.instance = instance;
            ird.oiv = oiv;
            ird.instNum = oiv.instNum;
            boolean wasAddedIntoSet = instancesOfThisClass.add(ird);
            // Each OneInstanceVars has its own number and each is added once, so the set never
            // rejects an entry.
            assert wasAddedIntoSet;
        }

        boolean isEmpty() {
            return instancesByClass.isEmpty();
        }
        
        void report(String filter, PrintStream out, Set arraysReported) {
            final int indent = INDENT_UNIT;
            final String spaces = getIndentString(indent);
            
            // Classes are walked sorted by name, and instances sorted by number:
            for (Iterator classes = instancesByClass.entrySet().iterator(); 
                classes.hasNext();) {
                Map.Entry classEnt = (Map.Entry)(classes.next());
                
                // Print the class:
                final Class cls = (Class)classEnt.getKey();
                out.print("Class ");
                out.println(cls.getName());

                // the instances of this class are walked over a sorted tree:
                TreeSet instancesOfThisClass = (TreeSet)classEnt.getValue();
                // "member no." is the 1-based position within this class's set, not the global
                // instNum. Instances numbered 3 and 7 print as members 1 and 2.
                int instNumInThisClass = 0;
                for (Iterator iter = instancesOfThisClass.iterator(); iter.hasNext();) {
                    InstanceReportData ird = (InstanceReportData)(iter.next());
                    out.print(spaces);
                    out.print("member no. ");
                    instNumInThisClass++;
                    out.print(instNumInThisClass);
                    out.print(", of hash code ");
                    // This is the identity hash, not any overridden hashCode. It is printed in hex
                    // to tell members of a class apart.
                    out.println(Integer.toHexString(System.identityHashCode(ird.instance)));
                    ird.oiv.report(filter, out, indent + INDENT_UNIT, arraysReported);
                }
            }
        }

        /**
         * Comparator for {@link DataByClass.InstanceReportData} objects.
         * Compares by {@link OneInstanceVars#instNum}
         */
        private static final Comparator INSTANCE_BY_NUMBER_COMPARATOR = new Comparator() {
            public int compare(Object o1, Object o2) {
                InstanceReportData ird1 = (InstanceReportData)o1;
                InstanceReportData ird2 = (InstanceReportData)o2;
                // Numbers are positive and assigned in creation order, so this sorts members by
                // their first recorded access.
                int dist = ird1.instNum - ird2.instNum;
                // Equal numbers must mean the same instance, because each OneInstanceVars gets a
                // unique number.
                assert dist == 0 ^ ird1.instance != ird2.instance;
                return dist;
            }
        };
        
        /**
         * Comparator for {@link Class} objects, comparing them by name.
         */
        private static final Comparator CLASS_BY_NAME_COMPARATOR = new Comparator() {
            public int compare(Object o1, Object o2) {
                Class cls1 = (Class)o1;
                Class cls2 = (Class)o2;
                if (cls1.equals(cls2)) {
                    return 0;
                }
                // The comparator assumes distinct classes have distinct names. Two classes with
                // one name would count as one key.
                int res = cls1.getName().compareTo(cls2.getName());
                assert res != 0;
                return res;
            }
            
        };
    }
    
    // ===================================================== Constructor:

    private static final int INDENT_UNIT = 2;
    
    private OrangeBox(int lastValuesSize, boolean isForgetting) {
        // The last-values counter:
        size = lastValuesSize;
        
        // These are initial capacities only, and the maps grow beyond them.
        int MAP_DEFAULT_SIZE_1 = 128;
        int MAP_DEFAULT_SIZE_2 =  64;
        
        // The maps:
        if (isForgetting) {
            instanceToVars = new WeakIdentityHashMap(MAP_DEFAULT_SIZE_1);
            arrayRefToData = new WeakIdentityHashMap(MAP_DEFAULT_SIZE_2);
        }
        else {
            instanceToVars = new IdentityHashMap(MAP_DEFAULT_SIZE_1);
            arrayRefToData = new IdentityHashMap(MAP_DEFAULT_SIZE_2);
        }
    }
    
    // ===================================================== Behavior Entry Points:
    
    /**
     * Empty all the maps.
     */
    public void testResetEvent() {
        // Each map is cleared under its own lock. The two clears are not atomic together.
        synchronized (instanceToVars) {
            instanceToVars.clear();
        }
        synchronized (arrayRefToData) {
            arrayRefToData.clear();
        }
    }

    public void afterBooleanVarReadEvent(String startLocation, String varName, Object varsHolder, boolean value) {
        // The shared Boolean constants are used instead of new wrapper objects.
        varAccess(startLocation, varsHolder, varName, (value ? Boolean.TRUE : Boolean.FALSE), true);
    }

    public void afterDoubleVarReadEvent(String startLocation, String varName, Object varsHolder, double value) {
        varAccess(startLocation, varsHolder, varName, new Double(value), true);
    }

    public void afterFloatVarReadEvent(String startLocation, String varName, Object varsHolder, float value) {
        varAccess(startLocation, varsHolder, varName, new Float(value), true);
    }

    /**
     * All integral types are widened to long, so the report shows them as Long values, and typeCode is
     * not used.
     */
    public void afterIntegralVarReadEvent(String startLocation, String varName, Object varsHolder, long value, int typeCode) {
        varAccess(startLocation, varsHolder, varName, new Long(value), true);
    }

    public void afterRefVarReadEvent(String startLocation, String varName, Object varsHolder, Object value, String typeSig) {
        varAccess(startLocation, varsHolder, varName, value, true);
    }

    public void afterBooleanVarWriteEvent(String startLocation, String varName, Object varsHolder, boolean value) {
        varAccess(startLocation, varsHolder, varName, (value ? Boolean.TRUE : Boolean.FALSE), false);
    }

    public void afterDoubleVarWriteEvent(String startLocation, String varName, Object varsHolder, double value) {
        varAccess(startLocation, varsHolder, varName, new Double(value), false);
    }

    public void afterFloatVarWriteEvent(String startLocation, String varName, Object varsHolder, float value) {
        varAccess(startLocation, varsHolder, varName, new Float(value), false);
    }

    public void afterIntegralVarWriteEvent(String startLocation, String varName, Object varsHolder, long value, int typeCode) {
        varAccess(startLocation, varsHolder, varName, new Long(value), false);
    }

    public void afterRefVarWriteEvent(String startLocation, String varName, Object varsHolder, Object value, String typeSig) {
        varAccess(startLocation, varsHolder, varName, value, false);
    }

    public void afterDoubleArrayCellReadEvent(String startLocation, Object array, int index, double value) {
        arrayCellAccess(startLocation, array, index, new Double(value), true);
    }

    public void afterFloatArrayCellReadEvent(String startLocation, Object array, int index, float value) {
        arrayCellAccess(startLocation, array, index, new Float(value), true);
    }

    public void afterIntegralArrayCellReadEvent(String startLocation, Object array, int baseIType, int index, long value) {
        arrayCellAccess(startLocation, array, index, new Long(value), true);
    }

    public void afterRefArrayCellReadEvent(String startLocation, Object array, int index, Object value) {
        arrayCellAccess(startLocation, array, index, value, true);
    }

    public void afterDoubleArrayCellWriteEvent(String startLocation, Object array, int index, double value) {
        arrayCellAccess(startLocation, array, index, new Double(value), false);
    }

    public void afterFloatArrayCellWriteEvent(String startLocation, Object array, int index, float value) {
        arrayCellAccess(startLocation, array, index, new Float(value), false);
    }

    public void afterIntegralArrayCellWriteEvent(String startLocation, Object array, int baseIType, int index, long value) {
        arrayCellAccess(startLocation, array, index, new Long(value), false);
    }

    public void afterRefArrayCellWriteEvent(String startLocation, Object array, int index, Object value) {
        arrayCellAccess(startLocation, array, index, value, false);
    }
    
    // ===================================================== Data recording and updating:

    /**
     * A central place that is synchronized so that two threads won't attempt to
     * record information concurrently. Their accesses are put serially into the appropriate
     * {@link OneInstanceVars}.
     */    
    private void varAccess(String startLocation, Object varsHolder, String varName, Object value, boolean isRead) {
        // One lock on the map object guards the map, every OneInstanceVars and ValuesQueue inside
        // it, and instanceNum. printReport_ and testResetEvent lock the same object.
        synchronized (instanceToVars) {
            // Static variables come with a null holder, which becomes a key of its own.
            // printReport_ takes it out as the static group.
            OneInstanceVars oiv = (OneInstanceVars)(instanceToVars.get(varsHolder));
            if (oiv == null) {
                // Pre-increment makes numbers start at 1, in order of first access. The static
                // holder uses up a number too.
                oiv = new OneInstanceVars(++instanceNum);
                instanceToVars.put(varsHolder, oiv);
            }
            oiv.access(varName, value, startLocation, isRead);
        }
    }

    /**
     * A central place that is synchronized so that two threads won't attempt to
     * record information concurrently. Their accesses are put serially into the appropriate
     * {@link ArrayInfo}.
     */    
    private void arrayCellAccess(String startLocation, Object array, int index, Object value, boolean isRead) {
        synchronized (arrayRefToData) {
            // Lookup is by identity, so two arrays with equal contents keep separate cell data.
            ArrayInfo ai = (ArrayInfo)arrayRefToData.get(array);
            if (ai == null) {
                ai = new ArrayInfo();
                arrayRefToData.put(array, ai);
            }
            ai.access(index, value, startLocation, isRead);
        }
    }

    // ===================================================== Public Interface:
    
    /**
     * Prints the report to the given stream (or <code>System.out</code> if <code>outStream</code>
     * is null). If a <code>filteringPattern</code> is given, it is used to filter <i>variable</i> names.
     * <br/>If the orange-box is not enabled, only an error line is printed.
     */
    public static void printReport(String filteringPattern, PrintStream outStream) {
        // A null stream means System.out.
        if (outStream == null) {
            outStream = System.out;
        }
        // The instance is null when orange_box was off or initialize was not called, and then the
        // report prints just this line.
        if (instance == null) {
            outStream.println("Error: orange-box report requested but not enabled");
        }
        else {
            instance.printReport_(filteringPattern, outStream);
        }
    }
    
    private void printReport_(String filteringPattern, PrintStream out) {
        out.println();
        out.print("Report of variables' last values (");
        out.print(size);
        out.print(" accesses");
        if (filteringPattern != null) {
            out.print(", filtering [");
            out.print(filteringPattern);
            out.print(']');
        }
        out.println("):");
        out.println("-----------------------------------------------------------");
        out.println();

        // Set of array objects which were already reported (as 'last-value') -
        // if an array is reported again, only a note is printed instead
        // of walking on this array again.
        Set arraysReported = new HashSet();
        
        // Lock the maps, since other threads may still be recording:
        synchronized (instanceToVars) {

            // Locks are always taken in the order instanceToVars, then arrayRefToData. The
            // recording paths and testResetEvent hold only one lock at a time, so no opposite
            // order can deadlock. Any new code that needs both must follow the same order.
            DataByClass dbc = new DataByClass();
            
            OneInstanceVars oivStatic = null;
            Iterator iterator = instanceToVars.entrySet().iterator();
            while (iterator.hasNext()) {
                // get instance and associated variables:
                Map.Entry ent = (Map.Entry)(iterator.next());
                final Object instance = ent.getKey();
                OneInstanceVars oiv = (OneInstanceVars)(ent.getValue());

                // the <static> variables instance:
                if (instance == null) {
                    // The null key can appear at most once in the map, so only one static group
                    // exists.
                    assert oivStatic == null;
                    oivStatic = oiv;
                    continue;
                }
                
                // other instances:
                dbc.addInstance(instance, oiv);
            }
            // this also locks arrayRefToData for traversal:
            synchronized (arrayRefToData) {
                
                // static variables (if any):
                if (oivStatic == null) {
                    out.println("No static variable recorded.");
                }
                else {
                    out.println("static Variables:");
                    out.println("-----------------");
                    // Statics are reported before instances. An array reached from a static
                    // variable is printed in full there and is only noted when it is reached again
                    // later.
                    oivStatic.report(filteringPattern, out, 0, arraysReported);
                }
                out.println();

                // If there are instance variables - report them:
                if (dbc.isEmpty()) {
                    out.println("No instance variable recorded.");
                }
                else {
                    out.println("instantiated classes:");
                    out.println("---------------------");
                    dbc.report(filteringPattern, out, arraysReported);
                }
                
            }
        }
    }
    
    // ===================================================== Service methods and classes:

    /**
     * Returns a {@link String} of <code>indent</code> spaces.
     */
    private static String getIndentString(int indent) {
        // A negative indent would throw NegativeArraySizeException. All callers here pass
        // non-negative multiples of INDENT_UNIT.
        char[] temp = new char[indent];
        for (int i = 0; i < indent; i++) {
            temp[i] = ' ';
        }
        return new String(temp);
    }
    
}

package com.ibm.contest.utils;

import com.ibm.contest.UsageReportSender;
import com.ibm.contest.config.State;
import com.ibm.contest.config.StateHolder;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This singleton class "shadows" the state of variables as they are read or
 * written to, thus enabling diagnosis of non-deterministic tests.
 * <p>
 * Internally, references to each of the encountered objects are maintained,
 * based on which their accessed instance variables are shadowed, plus all the
 * accessed static variables (kept under the {@code null} key). References to
 * arrays are maintained too, keyed by the array reference, with the history of
 * each accessed cell.
 * <p>
 * For each tracked object, an object of class {@link OneInstanceVars} is
 * built, which holds a map between name of variable and an object of class
 * {@link VarInInstanceInfo}. In this object, the shared variable's "history" is
 * kept. An instance of class {@link VarInInstanceInfo} keeps track of the
 * values written to and read from the associated variable (or index), using a
 * list of objects of class {@link Access}.
 * <p>
 * {@link #printReport(String, PrintStream)} outputs an accounting of all the
 * tracked objects, their tracked variables, and the values set on these
 * variables.
 * <p>
 * Every recorded read or write enters a synchronized block, so the recording
 * itself may affect the timing of the program under test.
 */
public abstract class OrangeBox
{
    /**
     * Returns the singleton instance.
     * <p>
     * If called before the ConTest runtime is initialized, initializes it using
     * {@link StateHolder#initIfNotYetSet(State)} with
     * {@link State#TEST_STATICALLY_INSTRUMENTED_CLASSES}; if fails to initialize
     * the runtime, throws a {@link RuntimeException} having the
     * {@link IOException}.
     *
     * @return the singleton instance, may be null if none was created
     * @throws RuntimeException in case of failure to initialize the runtime
     */
    public static OrangeBox getInstance()
    {
        // Runtime initialization is attempted on every call; initIfNotYetSet is expected to do
        // nothing once the runtime is set. An IOException is wrapped in a RuntimeException so
        // callers need no checked-exception handling.
        try
        {
            StateHolder.initIfNotYetSet(State.TEST_STATICALLY_INSTRUMENTED_CLASSES);
        }
        catch (IOException e)
        {
            throw new RuntimeException("could not initialize ConTest", e);
        }
        
        // A usage report is sent on every call, not only on the first one.
        UsageReportSender.sendSpecialOpReport("orangeBox");
        // The instance is assigned only by the constructor of a concrete subclass, so this stays
        // null until one has been built.
        return instance;
    }

    /**
     * The one and only orange-box instance.
     */
    private static volatile OrangeBox instance = null;

    /**
     * Maintains references to all encountered objects, plus the {@code null}
     * key for static variables, mapped to their variables' data.
     * <p>
     * The map is never replaced, and is modified only in a synchronized block.
     */
    private final Map<Object, OneInstanceVars> varInfoByInstance;

    /**
     * Maintains references to all encountered arrays, as keys to their info
     * data, including data related to their cells.
     * <p>
     * The map is never replaced, and is modified only in a synchronized block.
     */
    private final Map<Object, ArrayInfo> arrayInfoByRef;

    /**
     * An internal counter, used to assign a serial number to each tracked
     * object.
     */
    private int instanceNum = 0;

    /**
     * The number of accesses kept as history for each variable.
     */
    private final int size;
    
    /**
     * Creates the singleton instance; no instance may exist yet.
     *
     * @param size the number of accesses that will be kept for each variable
     * @param weakKeys maintain weak references to the tracked objects
     */
    protected OrangeBox(int size, boolean weakKeys)
    {
        // This is checked only when assertions are enabled. Otherwise a second construction
        // silently replaces the published instance.
        assert instance == null;
        this.size = size;
        
        int varCapacity = 128;
        int arrayCapacity = 64;
        
        if (weakKeys)
        {
            varInfoByInstance = new WeakIdentityHashMap<Object, OneInstanceVars>(varCapacity);
            arrayInfoByRef = new WeakIdentityHashMap<Object, ArrayInfo>(arrayCapacity);
        }
        else
        {
            // Identity maps compare keys by reference. An object that overrides equals or hashCode
            // is therefore tracked apart from equal objects, and stays found after it is mutated.
            // IdentityHashMap also accepts the null key used for static variables.
            varInfoByInstance = new IdentityHashMap<Object, OneInstanceVars>(varCapacity);
            arrayInfoByRef = new IdentityHashMap<Object, ArrayInfo>(arrayCapacity);
        }
        
        // The instance is published last, after both maps and the size are set. Through the
        // volatile field, readers never see a half-built object.
        instance = this;
    }
    
    public int getSize() { return size; }

    /**
     * Clears all data backed up so far.
     */
    protected final void clear()
    {
        // Each map is cleared under its own lock, one after the other. A concurrent snapshot may
        // therefore see one map emptied and the other not yet.
        synchronized (varInfoByInstance) { varInfoByInstance.clear(); }
        synchronized (arrayInfoByRef)    { arrayInfoByRef.clear(); }
    }

    /**
     * Records a read or write of a variable.
     *
     * @param location the location in the source file of the accessed variable
     * @param owner the owner object of the accessed variable (may be
     *        {@code null} for a <i>static</i> variable)
     * @param varName the name of the read or written variable
     * @param value the value that's being read or set
     * @param isRead whether the access is a read (or a write), to be reported
     * accordingly
     */
    protected final void varAccess(String location, Object owner, String varName,
                                   Object value, boolean isRead)
    {
        // Lock order: varInfoByInstance may be held while arrayInfoByRef is taken (cloning in the
        // snapshots does this), but never the reverse.
        synchronized (varInfoByInstance)
        {
            OneInstanceVars varsInfo = varInfoByInstance.get(owner);
            if (varsInfo == null)
            {
                // Serial numbers are assigned under the lock, so they are unique and follow the
                // order of first access. The null key for static variables also takes a number, so
                // the first tracked owner gets 1.
                varsInfo = new OneInstanceVars(++instanceNum, size, arrayInfoByRef);
                varInfoByInstance.put(owner, varsInfo);
            }
            
            varsInfo.access(varName, value, location, isRead);
        }
    }

    /**
     * Records a read or write of an array cell.
     *
     * @param location the location in the source file of the accessed variable
     * @param arrayRef the array reference of the accessed cell
     * @param cellIndex the integer index of the cell, within its array
     * @param value the value that's being read or set
     * @param isRead whether the access is a read (or a write), to be reported
     * accordingly
     */
    protected final void arrayCellAccess(String location, Object arrayRef, int cellIndex, Object value, boolean isRead)
    {
        // Recording a cell access takes only the arrays lock. The nested VarInInstanceInfo.access
        // takes no lock, so the lock order stays one-way.
        synchronized (arrayInfoByRef)
        {
            ArrayInfo arrayInfo = arrayInfoByRef.get(arrayRef);
            if (arrayInfo == null)
            {
                arrayInfo = new ArrayInfo(size, arrayInfoByRef);
                arrayInfoByRef.put(arrayRef, arrayInfo);
            }

            arrayInfo.access(cellIndex, value, location, isRead);
        }
    }
    
    /**
     * Prints a thorough report of the currently backed up data, to the given
     * <tt>PrintStream</tt> instance.
     * <p>
     * According to the <tt>filter</tt> parameter, only variables which contain
     * that string in their name will be reported.
     *
     * @param filter the variable name filter, or {@code null} for all
     * @param out the stream to print to
     */
    public void printReport(String filter, PrintStream out)
    {
        out.println();
        out.print("Report of variables' last values (");
        out.print(size);
        out.print(" accesses");
        if (filter != null)
        {
            out.print(", filtering [");
            out.print(filter);
            out.print(']');
        }
        out.println("):");
        
        out.println("-----------------------------------------------------------");
        out.println();
        
        // This set is shared by the whole report, static and instance parts alike. Each array's
        // cells are printed once, under the first variable whose last written value is that array;
        // later variables print "reported above".
        Set<ArrayInfo> arraysAlreadyReported = new HashSet<ArrayInfo>();

        // Both snapshots are deep copies taken under the lock. Printing then happens without
        // holding it, so recording threads are not blocked by slow output.
        OneInstanceVars staticVarsInfo = getStaticVarsSnapshot();
        if (staticVarsInfo == null)
            out.println("No static variable recorded.");
        else
        {
            out.println("static Variables:");
            out.println("-----------------");
            staticVarsInfo.report(filter, out, 0, arraysAlreadyReported);
        }
        
        out.println();
        
        SortedMap<Class<?>, SortedSet<InstanceReportData>> infoByClass = getInfoSnapshotByClass();
        if (infoByClass.isEmpty())
            out.println("No instance variable recorded.");
        else
        {
            out.println("instantiated classes:");
            out.println("---------------------");
            
            for (Map.Entry<Class<?>, SortedSet<InstanceReportData>> entry : infoByClass.entrySet())
            {
                out.print("Class ");
                out.println(entry.getKey().getName());
                
                int instanceOrdinal = 0;
                // The ordinal is the position within its class in instance-number order, not the
                // instance number. For example, instance numbers 3 and 7 of one class print as
                // "instance no. 1" and "instance no. 2".
                for (InstanceReportData instanceInfo : entry.getValue())
                    instanceInfo.report(++instanceOrdinal, filter, out, arraysAlreadyReported);
            }
        }
    }
    
    /**
     * Makes an inquiry to {@link #getInstance()}, and if the returned
     * instance is null, then writes "orange-box not enabled by preferences" to
     * the given stream; otherwise, invokes
     * {@link #printReport(String, PrintStream)} on the instance.
     *
     * @param filter the variable name filter, or {@code null} for all
     * @param out the stream to print to
     */
    public static void printReportIfEnabled(String filter, PrintStream out)
    {
        OrangeBox obox = getInstance();
        if (obox == null)
            out.println("orange-box not enabled by preferences");
        else
            obox.printReport(filter, out);
    }

    /**
     * Represents the <i>cloned</i> backup data of a single tracked instance (in
     * other words, an {@link OneInstanceVars} data object), together with the
     * identity hash code of the instance.
     */
    public static class InstanceReportData
    {
        public final int instanceIdentityHashCode;
        public final OneInstanceVars varsData;
        
        private InstanceReportData(Object instance, OneInstanceVars varsData)
        {
            // Only the identity hash code is kept, not the instance, so a snapshot does not hold
            // the tracked object.
            instanceIdentityHashCode = System.identityHashCode(instance);
            this.varsData = (OneInstanceVars)varsData.clone();
        }
        
        private void report(int instanceOrdinal,
                            String filter,
                            PrintStream out,
                            Set<ArrayInfo> arraysAlreadyReported)
        {
            out.print(getIndentString(INDENT_UNIT));
            out.print("instance no. ");
            out.print(instanceOrdinal);
            out.print(", of hash code ");
            out.println(Integer.toHexString(instanceIdentityHashCode));

            varsData.report(filter, out, 2 * INDENT_UNIT, arraysAlreadyReported);
        }
    }
    
    /**
     * Returns a snapshot of the currently maintained data about all the tracked
     * instances, organized by the instances' classes, ordered by class names.
     * Static variables are not included.
     *
     * @return the map of the instance information snapshots, organized by
     * matching classes (note: never {@code null}, but may be empty).
     */
    public SortedMap<Class<?>, SortedSet<InstanceReportData>> getInfoSnapshotByClass()
    {
        SortedMap<Class<?>, SortedSet<InstanceReportData>> result =
            new TreeMap<Class<?>, SortedSet<InstanceReportData>>(CLASS_BY_NAME_COMPARATOR);

        synchronized (varInfoByInstance)
        {
            for (Map.Entry<Object, OneInstanceVars> entry : varInfoByInstance.entrySet())
            {
                Object instance = entry.getKey();
                // The null key holds the static variables, reported separately by
                // getStaticVarsSnapshot.
                if (instance == null) continue; // skip the static variables' entry
                
                Class<?> clazz = instance.getClass();
                SortedSet<InstanceReportData> oneClassContents = result.get(clazz);
                if (oneClassContents == null)
                {
                    oneClassContents = new TreeSet<InstanceReportData>(INSTANCE_BY_NUMBER_COMPARATOR);
                        
                    result.put(clazz, oneClassContents);
                }
                        
                // The clone runs under varInfoByInstance and takes arrayInfoByRef inside, matching
                // the lock order used everywhere else.
                boolean wasAdded =
                    oneClassContents.add(new InstanceReportData(instance, entry.getValue()));
                // Instance numbers are unique per entry and the comparator orders by them, so no
                // two entries compare equal.
                assert wasAdded;
            }
        }
        
        return result;
    }
    
    /**
     * Returns the snapshot of the currently backed up data for all static
     * variables, or {@code null} if none is found.
     *
     * @return a copy of the static variables' data, or {@code null}
     */
    public OneInstanceVars getStaticVarsSnapshot()
    {
        synchronized (varInfoByInstance)
        {
            OneInstanceVars result = varInfoByInstance.get(null);
            return result == null ? null : (OneInstanceVars)result.clone();
        }
    }
        //////////////////////////////////////////////////////////
        // comparator used to order classes by name
        //////////////////////////////////////////////////////////

    private static final Comparator<Class<?>> CLASS_BY_NAME_COMPARATOR = new Comparator<Class<?>>()
    {
        public int compare(Class<?> class1, Class<?> class2)
        {
            // Two classes with the same name loaded by different class loaders are distinct keys.
            // The hash-code tie-break keeps the TreeMap from merging them into one entry.
            if (class1.equals(class2)) return 0;

            int result = class1.getName().compareTo(class2.getName());

            return result == 0 ? class1.hashCode() - class2.hashCode() : result;
        }
    };
    
        ////////////////////////////////////////////////////////////
        // comparator used to sort the data of a single instance
        ////////////////////////////////////////////////////////////
        
    private static Comparator<InstanceReportData> INSTANCE_BY_NUMBER_COMPARATOR =
        new Comparator<InstanceReportData>()
        {
            public int compare(InstanceReportData o1, InstanceReportData o2)
            {
                // Ordering follows the serial number given at first access, so instances appear in
                // the order they were first seen.
                return o1.varsData.instNum - o2.varsData.instNum;
            }
        };
                
    /**
     * Returns a string made of the given number of spaces.
     *
     * @param charCount the number of spaces
     * @return the indentation string
     */
    private static String getIndentString(int charCount)
    {
        char[] chars = new char[charCount];
        for (int i = 0; i < charCount; i++)
            chars[i] = ' ';
        
        return new String(chars);
    }
    
    /**
     * The amount, in spaces, for each extra level of indentation.
     */
    private static final int INDENT_UNIT = 2;

    //_____________________________________________________________________________________
    //
    // Classes for modeling objects' tracked variables (and their histories of change)
    //_____________________________________________________________________________________

    /**
     * Maintains the data related to all the tracked variables of a single
     * instance.
     * <p>
     * A map of type {@code TreeMap<String, VarInInstanceInfo>} maps the name of
     * each tracked variable to its backed-up state.
     * <p>
     * Each instance is assigned a serial number when added, which is said to be
     * its <i>instance number</i>.
     */
    public static class OneInstanceVars implements Cloneable
    {
        /**
         * The serial number.
         */
        private final int instNum;
        
        /**
         * The depth of the history backed up per variable.
         */
        private final int size;
        
        /**
         * An auxiliary map used by an object of {@link VarInInstanceInfo} to detect
         * whether the last value is an array.
         */
        private final Map<Object, ArrayInfo> arrayInfoByRef;

        /**
         * A map from the name of each tracked variable to the history of
         * accesses that is being kept for it.
         */
        public TreeMap<String, VarInInstanceInfo> dataByVar;
        
        //_____________________
        // constructing
        //_____________________
        
        private OneInstanceVars(int instNum, int historySize, Map<Object, ArrayInfo> arrayInfoByRef)
        {
            dataByVar = new TreeMap<String, VarInInstanceInfo>();
            this.instNum = instNum;
            this.size = historySize;
            this.arrayInfoByRef = arrayInfoByRef;
        }
        
        //_____________________
        // using general methods
        //_____________________
        
        protected Object clone()
        {
            // TreeMap.clone copies only the map structure. Each value is then replaced by its own
            // clone, so the copy shares no mutable history with the live data.
            Map<String, VarInInstanceInfo> dataCopy =
                (Map<String, VarInInstanceInfo>)dataByVar.clone();
            for (Map.Entry<String, VarInInstanceInfo> entry : dataCopy.entrySet())
                entry.setValue((VarInInstanceInfo)entry.getValue().clone());
            
            OneInstanceVars result;
            try
            {
                result = (OneInstanceVars)super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new AssertionError(e);
            }
            
            // The copy keeps the same instance number, size and arrays map; only the variable map
            // is replaced.
            result.dataByVar = (TreeMap<String, VarInInstanceInfo>)dataCopy;
            return result;
        }
        
        //_____________________
        // helping OrangeBox
        //_____________________
        
        /**
         * Updates the data of this instance with the given tracked variable
         * access.  The key for the map look-up is the name of the variable.  In
         * case this is the first access for the tracked variable, a new
         * {@link VarInInstanceInfo} for the tracked variable is created and
         * maintained for it by this instance.
         * <p>
         * The caller holds the lock of the instances map, so no additional
         * synchronisation is needed.
         *
         * @param varName
         * @param value
         * @param varLocation
         * @param isRead
         */
        private final void access(String varName,
                                  Object value,
                                  String varLocation,
                                  boolean isRead)
        {
            // Variables are keyed by name alone. Accesses reported under the same name for the
            // same owner therefore share one history.
            VarInInstanceInfo varInfo = dataByVar.get(varName);
            if (varInfo == null)
            {
                varInfo = new VarInInstanceInfo(size, arrayInfoByRef);
                dataByVar.put(varName, varInfo);
            }
            
            varInfo.access(value, varLocation, isRead);
        }
        
        public void report(String nameFilter, PrintStream out)
        {
            report(nameFilter, out, 0, new HashSet<ArrayInfo>());
        }
        
        /**
         * Prints a report of the current state of data, filtered, and indented,
         * as specified.
         *
         * @param varNameFilter
         * @param out
         * @param indentAmount
         * @param arraysAlreadyReported
         */
        private void report(String varNameFilter,
                            PrintStream out,
                            int indentAmount,
                            Set<ArrayInfo> arraysAlreadyReported)
        {
            boolean reportedSomething = false;
            
            String lineStart = getIndentString(indentAmount) + "Variable: ";
            
            for (Map.Entry<String, VarInInstanceInfo> entry : dataByVar.entrySet())
            {
                String varName = entry.getKey();
                if (varNameFilter != null)
                {
                    // The filter is a case-sensitive substring match on the variable name.
                    int matchIndex = varName.indexOf(varNameFilter);
                    if (matchIndex <= -1)
                        continue;
                }
                
                reportedSomething = true;
                
                out.print(lineStart);
                out.println(varName);
                
                VarInInstanceInfo varInfo = entry.getValue();
                varInfo.report(out, indentAmount + INDENT_UNIT, arraysAlreadyReported);
            }
            
            // This line is also printed when the instance has no tracked variables at all.
            if ( ! reportedSomething)
                out.println(getIndentString(indentAmount) + "No variable matched the given filter");
        }
    }
    
    /**
     * A single recorded access to a variable or array cell: the value (kept
     * only if it is a primitive wrapper), its class and identity hash code, the
     * source location, the access type and the accessing thread.
     */
    public static class Access
    {
        /**
         * A shared marker meaning "an object that is not a primitive wrapper". Its value is not
         * kept, so the history holds no reference to it.
         */
        public static final Object NONPRIMITIVE_OBJECT = new Object();
        
        public final Class<?> valueClass;    // of the current value
        public final int valueIdentityHashCode;    // of the current value
        
        /**
         * The value itself if it is a primitive wrapper, {@code null} for a
         * {@code null} value, and {@link #NONPRIMITIVE_OBJECT} otherwise.
         */
        public final Object value;
        
        public final String threadName,
                            location;
        
        public final Class<? extends Thread> threadClass;    // the exact type of the Thread instance, could differ from the declared type
        public final boolean isRead;

        /**
         * Creates an access object with the given value (boxed, if primitive),
         * location and access type.  Populates the other fields appropriately
         * (note that if the value is {@code null} then <i>both</i> the value
         * and the value class fields are set to null).
         *
         * @param value
         * @param location
         * @param isRead
         */
        private Access(Object value, String location, boolean isRead)
        {
            if (value == null)
            {
                this.value = null;
                valueClass = null;
            }
            else
            {
                valueClass = value.getClass();
                
                // Only wrapper values are stored as is. Any other object is reduced to its class
                // and identity hash code.
                this.value = Miscellaneous.PRIMITIVE_WRAPPERS.contains(valueClass) ?
                             value : NONPRIMITIVE_OBJECT;
            }
            
            // For a null value the identity hash code is 0. It is unused in that case, because
            // report prints the null value directly.
            this.valueIdentityHashCode = System.identityHashCode(value);
            
            // The location is kept unparsed. A malformed string raises IllegalArgumentException
            // only when the access is reported, not when it is recorded.
            this.location = location;
            
            Thread currentThread = Thread.currentThread();
            this.threadName = currentThread.getName();
            
            @SuppressWarnings("unchecked")
            Class<? extends Thread> threadClass =
                (Class<? extends Thread>)currentThread.getClass();
            this.threadClass = threadClass;
            
            this.isRead = isRead;
        }
        
        /**
         * Prints a definite report about this access, consisting of the access'
         * value, location in source, type and thread.
         */
        public void report(PrintStream out)
        {
            report(out, 0);
        }

        /**
         * Prints a report about this access, consisting of the access' value,
         * location in source, type and thread.
         */
        private void report(PrintStream out, int indentAmount)
        {
            out.print(getIndentString(indentAmount));
            
            // The identity comparison with the marker separates objects from stored wrappers and
            // null.
            if (this.value == NONPRIMITIVE_OBJECT)
            {
                String className = valueClass.getName();
                if (valueClass.isArray())
                    className = Miscellaneous.fixArrayClassName(className);
                
                out.print(className);
                out.print('@');
                out.print(Integer.toHexString(valueIdentityHashCode));
            }
            else out.print(value);
            
            out.print(isRead ? ", read at " : ", written at ");

            out.print(new ProgramLocationParser(location)
                              .getSourceLocation());
            
            out.print(" by thread: ");
            out.print(threadClass.getName());
            out.print(':');
            out.println(threadName);
        }
    }
    
    /**
     * Maintains a sorted map (by use of a <i>tree map</i>) between the numeric
     * index of the cell and an instance of {@link VarInInstanceInfo}, which
     * represents the matching access info organized under that index.
     * 
     * @see VarInInstanceInfo
     */
    public static final class ArrayInfo implements Cloneable
    {
        /**
         * The max. number of {@link Access Access}es kept per cell.
         */
        private final int size;
        
        /**
         * The map of all tracked arrays, passed on to the cells' data.
         */
        private final Map<Object, ArrayInfo> arrayInfoByRef;

        /**
         * Cell indexes are kept sorted, so the report lists cells in ascending index order.
         */
        public TreeMap<Integer, VarInInstanceInfo> valuesByIndex;
        
        private ArrayInfo copy;

        /**
         * The count of cell accesses to all tracked arrays, and its value when copy was made: an
         * access to any array's cell makes the copies, which hold the arrays in their cells, stale.
         */
        private static int cellAccesses = 0;
        private int copyMadeAt;
        
        //_____________________
        // constructing
        //_____________________
        
        private ArrayInfo(int size, Map<Object, ArrayInfo> arrayInfoByRef)
        {
            this.size = size;
            this.arrayInfoByRef = arrayInfoByRef;
            
            this.valuesByIndex = new TreeMap<Integer, VarInInstanceInfo>();
            this.copy = null;
        }
        
        //_____________________
        // using general methods
        //_____________________
        
        /**
         * Returns a deep copy of this instance; a copy is kept and returned by
         * later calls while no array cell is accessed.
         */
        protected Object clone()
        {
            // The copy is cached and returned by later calls until a cell of any tracked array is
            // accessed. Every variable whose last value is this array then gets the same
            // ArrayInfo object, which lets the identity-based arraysAlreadyReported set recognize
            // it. The caller holds the lock of the arrays map.
            if (copyMadeAt != cellAccesses)
                copy = null;
            if (copy == null)
            {
                try
                {
                    // The copy is stored before the cells are cloned, so a cell whose last value
                    // leads back to this array gets this same copy instead of cloning it again.
                    this.copy = (ArrayInfo)super.clone();
                }
                catch (CloneNotSupportedException e)
                {
                    throw new AssertionError(e);
                }
                copyMadeAt = cellAccesses;

                Map<Integer, VarInInstanceInfo> valuesByIndexClone =
                    (Map<Integer, VarInInstanceInfo>)valuesByIndex.clone();
    
                for (Map.Entry<Integer, VarInInstanceInfo> entry : valuesByIndexClone.entrySet())
                    entry.setValue((VarInInstanceInfo)entry.getValue().clone());
                
                // TreeMap.clone is shallow, so the cloned cell data is installed explicitly.
                this.copy.valuesByIndex = (TreeMap<Integer, VarInInstanceInfo>)valuesByIndexClone;
            }
            
            return copy;
        }
        
        //_____________________
        // helping OrangeBox
        //_____________________
        
        /**
         * Updates the data of this instance with the given array cell access,
         * creating it in the first time an access with the given index has been
         * detected.
         * <p>
         * The caller holds the lock of the arrays map, so no additional
         * synchronisation is needed.
         *
         * @param cellIndex
         * @param value
         * @param varLocation
         * @param isRead
         */
        private final void access(int cellIndex,
                                  Object value,
                                  String varLocation,
                                  boolean isRead)
        {
            cellAccesses++;
            Integer cellIndexObj = Integer.valueOf(cellIndex);
            VarInInstanceInfo varInfo = valuesByIndex.get(cellIndexObj);
            if (varInfo == null)
            {
                varInfo = new VarInInstanceInfo(size, arrayInfoByRef);
                valuesByIndex.put(cellIndexObj, varInfo);
            }
            
            varInfo.access(value, varLocation, isRead);
        }

        public void report(PrintStream out)
        {
            Set<ArrayInfo> arraysAlreadyReported = new HashSet<ArrayInfo>();
            // The array itself is marked first. A cell whose last value is this same array then
            // prints "reported above" instead of recursing.
            arraysAlreadyReported.add(this);
            report(out, 0, arraysAlreadyReported);
        }

        private void report(PrintStream out,
                            int indentAmount,
                            Set<ArrayInfo> arraysAlreadyReported)
        {
            String indentation = getIndentString(indentAmount);
            
            for (Map.Entry<Integer, VarInInstanceInfo> entry : valuesByIndex.entrySet())
            {
                out.print(indentation);
                out.print("At index ");
                out.print(entry.getKey());
                out.println(":");
                entry.getValue().report(out, indentAmount + INDENT_UNIT, arraysAlreadyReported);
            }
            
            out.println();
        }
    }
    
    /**
     * Stores the backup history for a single variable (or array cell), using at
     * most <tt>size</tt> objects of {@link Access}, plus the last write.
     * 
     * @see ArrayInfo
     */
    public static final class VarInInstanceInfo implements Cloneable
    {
        private final int size;
        
        /**
         * The map of all tracked arrays, used to find the array data of the
         * last written value.
         */
        private final Map<Object, ArrayInfo> arrayInfoByRef;

        /*
         * The most recent accesses, newest first.
         */
        public LinkedList<Access> lastAccesses;

        /*
         * The most recent write access.
         */
        public Access lastWrite;

        /*
         * The last value written to this variable.  Used to locate the
         * matching ArrayInfo object, by using it as a key in the arrays map.
         */
        private Object curValue;
        
        /**
         * In a copy, if the last value is a tracked array, holds a copy of the
         * respective {@link ArrayInfo}.
         */
        public ArrayInfo arrayInfo = null;
        
        //_____________________
        // constructing
        //_____________________
        
        private VarInInstanceInfo(int size, Map<Object, ArrayInfo> arrayInfoByRef)
        {
            this.size = size;
            this.arrayInfoByRef = arrayInfoByRef;
            lastAccesses = new LinkedList<Access>();
            lastWrite = null;
        }
        
        //_____________________
        // using general methods
        //_____________________
        
        protected Object clone()
        {
            VarInInstanceInfo result;
            
            try
            {
                result = (VarInInstanceInfo)super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new AssertionError(e);
            }
            
            // The list is copied so the snapshot no longer changes with later accesses. The Access
            // objects are shared; all their fields are final.
            result.lastAccesses = new LinkedList<Access>(lastAccesses);//freeze
            
            ArrayInfo arrayInfo;
            // The lookup is by identity. It finds data only when the last written value is itself
            // a tracked array reference.
            // The array's data is cloned under the lock too, since recording threads change it.
            synchronized (arrayInfoByRef)
            {
                arrayInfo = arrayInfoByRef.get(curValue);
                if (arrayInfo != null)
                    result.arrayInfo = (ArrayInfo)arrayInfo.clone();
            }
            
            // The copy carries the array data in arrayInfo instead. Clearing curValue keeps the
            // snapshot from holding the written value.
            result.curValue = null;
                
            return result;
        }
        
        //_____________________
        // helping OrangeBox
        //_____________________
        
        /**
         * @param value
         * @param varLocation
         * @param isRead
         */
        private final void access(Object value, String varLocation,
                                  boolean isRead)
        {
            Access newAccess = new Access(value, varLocation, isRead);
            
            // Newest first, trimmed to size entries. With size 3, a fourth access drops the oldest
            // one. With size 0, the new access is removed at once and only lastWrite remains.
            lastAccesses.addFirst(newAccess);
            if (lastAccesses.size() > size)
                lastAccesses.removeLast();
            
            if ( ! isRead)
            {
                // Reads never change curValue, so it always reflects the latest write.
                lastWrite = newAccess;
                this.curValue = value;
            }
        }

        public void report(PrintStream out)
        {
            report(out, 0, new HashSet<ArrayInfo>());
        }

        private void report(PrintStream out,
                            int indentAmount, Set<ArrayInfo> arraysAlreadyReported)
        {
            String indentation = getIndentString(indentAmount);
            boolean reportedLastWrite = false;
            boolean reportedFirstAccess = false;
            
            for (Access access : lastAccesses)
            {
                assert access != null;
                
                out.print(indentation);
                
                out.println(! reportedFirstAccess ? "Last access:" : "Prior to that:");
                reportedFirstAccess = true;

                access.report(out, indentAmount + INDENT_UNIT);
                
                // Compared by identity. The last write is printed separately only once it has
                // dropped out of the kept window.
                if (access == lastWrite)
                    reportedLastWrite = true;
            }
            
            if ( ! reportedLastWrite && lastWrite != null)
            {
                out.print(indentation);
                out.println("Last write:");
                lastWrite.report(out, indentAmount + INDENT_UNIT);
            }
            
            // arrayInfo is set only in copies, so reporting live data never prints array cells.
            if (arrayInfo != null)
            {
                out.println();
                out.print(indentation);
                out.print("Last value is an array - ");
                
                if (arraysAlreadyReported.contains(arrayInfo))
                    out.println("reported above");
                else
                {
                    arraysAlreadyReported.add(arrayInfo);
                    out.println("here is the cells access info:");
                    arrayInfo.report(out, indentAmount, arraysAlreadyReported);
                }
            }
        }
    }
}

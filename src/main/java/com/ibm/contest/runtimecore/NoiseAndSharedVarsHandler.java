/*
 * Adds random scheduling noise around instrumented field and array-cell accesses and, when
 * requested, around monitor, wait, notify, interrupt, thread-start and concurrent-method events;
 * it can also halt a thread through HaltOneThread. init builds one instance and registers it with
 * Registrar only when normal noise or a shared-vars handler is active. Each before-access callback
 * decides whether the access may get noise, makes noise if so, and stores that decision in a
 * thread-local. The matching after-access callback on the same thread reads that decision. In
 * shared-variable mode, an array read from an allowed reference field goes into a weak identity
 * map, and only accesses to arrays in that map get noise.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.ListenerType;
import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.AfterArrayCellReadListener;
import com.ibm.contest.runtime.AfterArrayCellWriteListener;
import com.ibm.contest.runtime.AfterInterruptListener;
import com.ibm.contest.runtime.AfterMonitorEnterListener;
import com.ibm.contest.runtime.AfterMonitorExitListener;
import com.ibm.contest.runtime.AfterNotifyListener;
import com.ibm.contest.runtime.AfterStartListener;
import com.ibm.contest.runtime.AfterVarReadListener;
import com.ibm.contest.runtime.AfterVarWriteListener;
import com.ibm.contest.runtime.AfterWaitListener;
import com.ibm.contest.runtime.BeforeArrayCellReadListener;
import com.ibm.contest.runtime.BeforeArrayCellWriteListener;
import com.ibm.contest.runtime.BeforeInterruptListener;
import com.ibm.contest.runtime.BeforeMonitorEnterListener;
import com.ibm.contest.runtime.BeforeMonitorExitListener;
import com.ibm.contest.runtime.BeforeNotifyListener;
import com.ibm.contest.runtime.BeforeStartListener;
import com.ibm.contest.runtime.BeforeVarReadListener;
import com.ibm.contest.runtime.BeforeVarWriteListener;
import com.ibm.contest.runtime.BeforeWaitListener;
import com.ibm.contest.shared.MutableBool;
import com.ibm.contest.utils.Noise;
import com.ibm.contest.utils.QuickRandom;
import com.ibm.contest.utils.WeakIdentityHashMap;

import java.util.EnumSet;

/**
 * One instance serves every thread. Per-thread state lives only in curAccessNoiseAllowed, and the
 * sharedArrays map is guarded by SHARED_ARRAYS_LOCK.
 */
final class NoiseAndSharedVarsHandler implements 
AfterArrayCellReadListener, AfterArrayCellWriteListener,
AfterInterruptListener,
AfterMonitorEnterListener, AfterMonitorExitListener, 
AfterNotifyListener, 
AfterStartListener, 
AfterVarReadListener, AfterVarWriteListener, AfterWaitListener,
BeforeArrayCellReadListener,
BeforeArrayCellWriteListener,
BeforeInterruptListener,
BeforeMonitorEnterListener, BeforeMonitorExitListener,
BeforeNotifyListener,
BeforeStartListener,
BeforeVarReadListener, BeforeVarWriteListener, 
BeforeWaitListener,
BeforeConcurrentMethodListener,
AfterConcurrentMethodListener {

    // shared-vars mode
    private final SharedVarsHandler sharedVarsHandler;

    // Halt one thread (or not)
    private final HaltOneThread haltOneThread;

    /**
     * The random source comes from NoiseConfig. Its pace draw gates each call to Noise.makeNoise,
     * and its promil draw gates each halt attempt.
     */
    private final QuickRandom random;

    // Whether noise is allowed for the current thread's ongoing access.
    private final ThreadLocal<Boolean> curAccessNoiseAllowed = new ThreadLocal<Boolean>();

    // Non-null iff shared array mode is on.
    private final WeakIdentityHashMap<Object, Boolean> sharedArrays;
    /**
     * Pairs the membership checks in beforeArrayCellAccess with the insertions in
     * afterRefVarReadEvent, which can run on different threads at the same time.
     */
    private final Object SHARED_ARRAYS_LOCK = new Object();

    /**
     * Private because init is the only creator, and it registers the instance as a listener right
     * after construction.
     */
    private NoiseAndSharedVarsHandler(SharedVarsHandler sharedVarsHandler,
                                      HaltOneThread haltOneThread,
                                      QuickRandom random) {
        this.sharedVarsHandler = sharedVarsHandler;
        this.haltOneThread = haltOneThread;
        this.random = random;
        
        // The array map exists only when shared-variable noise is on. A null map later means that
        // every array access is eligible for noise.
        if (sharedVarsHandler != null && sharedVarsHandler.sharedVarNoise) {
            sharedArrays = new WeakIdentityHashMap<Object, Boolean>(64);
        }  else {
            sharedArrays = null;
        }
    }
    
    static void init(ContestPropertiesHolder propsHolder, NoiseConfig noiseConfig,
                     HaltOneThread haltOneThread, MainUsageReportParams rowForReport) { 
        // A halt-one-thread setup needs the listener even at zero frequency, because makeNoise
        // tries a halt on each event whatever the pace draw returns.
        boolean normalNoise = noiseConfig.doesNormalNoise || haltOneThread != null;
        
        // Out-parameter: SharedVarsHandler.initialize may set it to request the thread and monitor
        // listeners added below.
        MutableBool mustPayAttentionToThreadEvents = new MutableBool(false);
        
        // A null result means no field filtering. beforeFieldAccess then lets every field access
        // make noise, and sharedArrays stays null.
        final SharedVarsHandler sharedVarsHandler = 
                SharedVarsHandler.
                initialize(propsHolder, normalNoise, mustPayAttentionToThreadEvents, false,
                           rowForReport);
        
        // With neither normal noise nor a shared-vars handler, nothing is registered, so none of
        // the callbacks in this class are ever reached.
        if (normalNoise || sharedVarsHandler != null) {
            NoiseAndSharedVarsHandler varAndNoiseHandler = new NoiseAndSharedVarsHandler
                (sharedVarsHandler, haltOneThread, noiseConfig.random);
            
            // Variable and array-cell events are always subscribed in before/after pairs, because
            // each after callback relies on the flag its before callback stored.
            EnumSet<ListenerType> set = EnumSet.of(ListenerType.BEFORE_VAR_READ,
                                                   ListenerType.AFTER_VAR_READ,
                                                   ListenerType.BEFORE_VAR_WRITE,
                                                   ListenerType.AFTER_VAR_WRITE,
                                                   ListenerType.BEFORE_ARRAY_CELL_READ,
                                                   ListenerType.AFTER_ARRAY_CELL_READ,
                                                   ListenerType.BEFORE_ARRAY_CELL_WRITE,
                                                   ListenerType.AFTER_ARRAY_CELL_WRITE);
                                           
            // Thread and monitor events are added only on request. Their callbacks call makeNoise
            // directly, without the shared-variable filter used for fields and arrays.
            if (mustPayAttentionToThreadEvents.get()) {
                set.addAll(EnumSet.of(ListenerType.AFTER_INTERRUPT,
                                      ListenerType.BEFORE_INTERRUPT,
                                      ListenerType.AFTER_NOTIFY,
                                      ListenerType.BEFORE_NOTIFY,
                                      ListenerType.AFTER_WAIT,
                                      ListenerType.BEFORE_WAIT,
                                      ListenerType.AFTER_MONITOR_EXIT,
                                      ListenerType.BEFORE_MONITOR_EXIT,
                                      ListenerType.AFTER_MONITOR_ENTER,
                                      ListenerType.BEFORE_MONITOR_ENTER,
                                      ListenerType.AFTER_START,
                                      ListenerType.BEFORE_START,
                                      ListenerType.BEFORE_CONCURRENT_METHOD,
                                      ListenerType.AFTER_CONCURRENT_METHOD));
            }
            
            Registrar.addAsAllTypes(varAndNoiseHandler, set, true);
        }
    }
    
    ////////////////////////////////////
    // Listeners
    ////////////////////////////////////

    @Override
    public void beforeMonitorEnterEvent(String filenameAndLocationString, Object l) {
        // Monitor enter and exit, before and after, each call makeNoise. A synchronized block can
        // therefore be perturbed at up to four points.
        makeNoise();
    }

    @Override
    public void beforeMonitorExitEvent(String filenameAndLocationString, Object l) {
        makeNoise();
    }

    @Override
    public void afterMonitorEnterEvent(String filenameAndLocationString, Object l) {
        makeNoise();
    }

    @Override
    public void afterMonitorExitEvent(String filenameAndLocationString, Object l) {
        makeNoise();
    }

    /**
     * The Thread and ThreadGroup overloads of interrupt are treated the same, and so are the two
     * after-interrupt overloads below.
     */
    @Override
    public void beforeInterruptEvent(String filenameAndLocationString, Thread that) {
        makeNoise();
    }
    
    @Override
    public void beforeInterruptEvent(String filenameAndLocationString, ThreadGroup that) {
        makeNoise();
    }

    /**
     * The after callbacks make noise whether or not exceptionIfExit is set.
     */
    @Override
    public void afterInterruptEvent(String filenameAndLocationString, Thread that,
                                    Exception exceptionIfExit) {
        makeNoise();
    }

    @Override
    public void afterInterruptEvent(String filenameAndLocationString, ThreadGroup that,
                                    Exception exceptionIfExit) {
        makeNoise();
    }

    @Override
    public void beforeNotifyEvent(String filenameAndLocationString, Object l) {
        makeNoise();
    }

    @Override
    public void afterNotifyEvent(String filenameAndLocationString, Object l,
                                 Exception exceptionIfExit) {
        makeNoise();
    }
    
    @Override
    public void beforeStartEvent(String filenameAndLocationString, Thread that) {
        makeNoise();
    }

    @Override
    public void afterStartEvent(String filenameAndLocationString, Thread that,
                                Exception exceptionIfExit) {
        makeNoise();
    }

    /**
     * The timeout arguments of wait play no part; every wait call gets the same chance of noise.
     */
    @Override
    public void beforeWaitEvent(String filenameAndLocationString, Object l, long millis,
                                int nanos) {
        makeNoise();
    }
    
    @Override
    public void afterWaitEvent(String filenameAndLocationString, Object l, long millis,
                               int nanos, Exception exceptionIfExit) {
        makeNoise();
    }
    
    /**
     * Concurrent-method events are subscribed together with the thread events. These callbacks run
     * only when init saw mustPayAttentionToThreadEvents set.
     */
    @Override
    public void beforeConcurrentMethodEvent(String filenameAndLocationString) {
        makeNoise();
    }

    @Override
    public void afterConcurrentMethodEvent(String filenameAndLocationString) {
        makeNoise();
    }

    //////////////////////////////////
    // Variables
    //////////////////////////////////

    private void beforeFieldAccess(Object receiver, String path,
                                   /* maybe null */ String type) {
        // A boxed boolean is kept so the thread-local holds Boolean.TRUE or Boolean.FALSE. Boxing
        // a boolean always yields those cached instances, which the after callbacks compare with
        // ==.
        Boolean accNoiseAllowed;
        
        // Without a shared-vars handler every field is eligible. Otherwise checkVar decides per
        // receiver and path, and a false result skips noise both here and in the after callback.
        if (sharedVarsHandler == null ||
            sharedVarsHandler.checkVar(receiver, path)) {
            accNoiseAllowed = true;
            // Noise is made before the access itself, so other threads can be scheduled between
            // this point and the actual read or write.
            makeNoise();
        } else {
            // Storing false, instead of leaving the old value, keeps an earlier allowed access on
            // this thread from making this access's after callback noisy.
            accNoiseAllowed = false;
        }
        
        /*
         * Remember the decision so that the matching after-event
         * makes noise as well.
         */
        curAccessNoiseAllowed.set(accNoiseAllowed);
    }
    
    /**
     * Reads pass the field's type. The write variants below pass null for it.
     */
    @Override
    public void beforeVarReadEvent(String filenameAndLocationString, String path, Object receiver,
                                   String type) {
        beforeFieldAccess(receiver, path, type);
    }

    /**
     * Every kind of write funnels into beforeFieldAccess, so reads and writes of the same field
     * get the same filtering decision.
     */
    @Override
    public void beforeBooleanVarWriteEvent(String filenameAndLocationString, String path,
                                           Object receiver, boolean value) {
        beforeFieldAccess(receiver, path, null);
    }

    @Override
    public void beforeDoubleVarWriteEvent(String filenameAndLocationString, String path,
                                          Object receiver, double value) {
        beforeFieldAccess(receiver, path, null);
    }

    @Override
    public void beforeFloatVarWriteEvent(String filenameAndLocationString, String path,
                                         Object receiver, float value) {
        beforeFieldAccess(receiver, path, null);
    }

    @Override
    public void beforeIntegralVarWriteEvent(String filenameAndLocationString, String path,
                                            Object receiver, long value, int typeCode) {
        beforeFieldAccess(receiver, path, null);
    }

    /**
     * The written value is not checked for being an array. Only reads of array-typed fields add
     * entries to sharedArrays.
     */
    @Override
    public void beforeRefVarWriteEvent(String filenameAndLocationString, String path,
                                       Object receiver, Object value, String type) {
        beforeFieldAccess(receiver, path, null);
    }

    //////////////////////////////////
    // Arrays
    //////////////////////////////////

    /*
     * Boolean references are compared with == on purpose: only Boolean.TRUE,
     * Boolean.FALSE or null (no preceding before-event) are ever stored, and
     * null must not be unboxed.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RC_REF_COMPARISON_BAD_PRACTICE_BOOLEAN", justification = "see comment at code")
    private void beforeArrayCellAccess(Object array) {
        // Follows the same before/after contract as beforeFieldAccess, but eligibility is keyed on
        // the array object's identity rather than on a field path.
        Boolean accNoiseAllowed;
    
        // Only the membership check is held under the lock. makeNoise runs after release, so a
        // noise pause does not block other threads' array lookups.
        synchronized(SHARED_ARRAYS_LOCK) {
            // The explicit constants keep the == checks valid. Example: with the map present, an
            // array never seen through a shared field read gets FALSE.
            accNoiseAllowed =
                (sharedArrays == null || sharedArrays.containsKey(array)) ?
                Boolean.TRUE : Boolean.FALSE;
        }

        if (accNoiseAllowed == Boolean.TRUE) {
            makeNoise();
        }

        /* See comment at beforeFieldAccess */
        curAccessNoiseAllowed.set(accNoiseAllowed);
    }

    /**
     * The index plays no part. Eligibility is per array, so all cells of a registered array share
     * one decision.
     */
    @Override
    public void beforeArrayCellReadEvent(String filenameAndLocationString, Object arr, int index) {
        beforeArrayCellAccess(arr);
    }

    @Override
    public void beforeDoubleArrayCellWriteEvent(String filenameAndLocationString, Object arr, int index,
                                                double newVal) {
        beforeArrayCellAccess(arr);
    }

    @Override
    public void beforeFloatArrayCellWriteEvent(String filenameAndLocationString, Object arr, int index,
                                               float newVal) {
        beforeArrayCellAccess(arr);
    }

    /**
     * The integral variant takes typeCode before index, but only arr is forwarded here.
     */
    @Override
    public void beforeIntegralArrayCellWriteEvent(String filenameAndLocationString, Object arr, int typeCode,
                                                  int index, long newVal) {
        beforeArrayCellAccess(arr);
    }

    @Override
    public void beforeRefArrayCellWriteEvent(String filenameAndLocationString, Object arr, int index,
                                             Object newVal) {
        beforeArrayCellAccess(arr);
    }

    //////////////////////////////////
    // After Read/whatever
    //////////////////////////////////
    
    @Override
    public void afterBooleanVarReadEvent(String filenameAndLocationString, String path, Object receiver,
                                         boolean value) {
        // Mirrors the before decision: noise happens here only when the matching before callback
        // on this thread stored TRUE.
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }   

    @Override
    public void afterDoubleVarReadEvent(String filenameAndLocationString, String path, Object receiver,
                                        double value) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }

    @Override
    public void afterFloatVarReadEvent(String filenameAndLocationString, String path, Object receiver,
                                       float value) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }   

    @Override
    public void afterIntegralVarReadEvent(String filenameAndLocationString, String path, Object receiver,
                                          long value, int typeCode) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }   

    @Override
    public void afterRefVarReadEvent(String filenameAndLocationString, String path, Object receiver,
                                     Object value, String type) {
        // The flag is read but not cleared; the next before callback on this thread overwrites it.
        // An array read through a field that was not allowed is not registered.
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
            /*
             * An array read from an allowed field is treated as shared,
             * so accesses to its cells make noise too.
             */
            if (sharedArrays != null &&
                type.endsWith("[]")) {
                // The array is registered right after the read, so later cell accesses to it on
                // any thread find it in the map. Only key membership is consulted; the stored true
                // is never read back.
                synchronized (SHARED_ARRAYS_LOCK) {
                    sharedArrays.put(value, true);
                }
            }
        }
    }   
    
    @Override
    public void afterBooleanVarWriteEvent(String filenameAndLocationString, String path,
                                          Object receiver, boolean value) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }   


    @Override
    public void afterDoubleVarWriteEvent(String filenameAndLocationString, String path,
                                         Object receiver, double value) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }   
    
    @Override
    public void afterFloatVarWriteEvent(String filenameAndLocationString, String path,
                                        Object receiver, float value) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }
    
    @Override
    public void afterIntegralVarWriteEvent(String filenameAndLocationString, String path,
                                           Object receiver, long value, int typeCode) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }

    /**
     * Write callbacks never register arrays. An array stored into a shared field becomes shared
     * only once some thread reads it back through such a field.
     */
    @Override
    public void afterRefVarWriteEvent(String filenameAndLocationString, String path,
                                      Object receiver, Object value, String type) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }
    
    ///////
    // AFTER ARRAY CELL READ
    /////// 
    
    @Override
    public void afterDoubleArrayCellReadEvent(String filenameAndLocationString, Object arr, int index,
                                              double value) {
        // Array-cell after callbacks read the flag stored by beforeArrayCellAccess on the same
        // thread.
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }

    @Override
    public void afterFloatArrayCellReadEvent(String filenameAndLocationString, Object arr, int index,
                                             float value) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }

    @Override
    public void afterIntegralArrayCellReadEvent(String filenameAndLocationString, Object arr, int typeCode,
                                                int index, long value) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }

    @Override
    public void afterRefArrayCellReadEvent(String filenameAndLocationString, Object arr, int index,
                                           Object value) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }

    ///////
    // AFTER ARRAY CELL WRITE 
    ///////

    @Override
    public void afterDoubleArrayCellWriteEvent(String filenameAndLocationString, Object arr, int index,
                                               double newVal) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }


    @Override
    public void afterFloatArrayCellWriteEvent(String filenameAndLocationString, Object arr, int index,
                                              float newVal) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }


    @Override
    public void afterIntegralArrayCellWriteEvent(String filenameAndLocationString, Object arr, int typeCode,
                                                 int index, long newVal) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }


    /**
     * Writes to array cells leave sharedArrays unchanged; map membership comes only from field
     * reads.
     */
    @Override
    public void afterRefArrayCellWriteEvent(String filenameAndLocationString, Object arr, int index,
                                            Object newVal) {
        if (curAccessNoiseAllowed.get() == Boolean.TRUE) {
            makeNoise();
        }
    }


    /**
     * random.nextPace() gates all noise. A halt is tried at every event, also when the noise
     * frequency is 0.
     */
    private void makeNoise() {
        // The pace draw and the halt draw are independent, so a single call may make noise, halt,
        // do both or do neither.
        if (random.nextPace()) {
            Noise.makeNoise();
        }
        
        // halt a thread with a probability of 10 promil
        if (haltOneThread != null && random.nextPromil(10)) {
            haltOneThread.halt();
        }
    }
}

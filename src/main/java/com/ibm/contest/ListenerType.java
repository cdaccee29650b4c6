/*
 * Enumerates the kinds of runtime events a listener can subscribe to, tying each real kind to the
 * listener interface that an object must implement to receive it. The two trailing pseudo kinds
 * carry no interface and are never matched by a listener. isImplementedBy tests a listener object
 * against the stored interface, isPseudo tells the two groups apart, and REAL_LISTENER_TYPE_COUNT
 * caches how many kinds have an interface.
 */
package com.ibm.contest;

import com.ibm.contest.runtime.AfterArrayCellReadListener;
import com.ibm.contest.runtime.AfterArrayCellWriteListener;
import com.ibm.contest.runtime.AfterInterruptListener;
import com.ibm.contest.runtime.AfterJoinListener;
import com.ibm.contest.runtime.AfterMonitorEnterListener;
import com.ibm.contest.runtime.AfterMonitorExitListener;
import com.ibm.contest.runtime.AfterNotifyListener;
import com.ibm.contest.runtime.AfterStartListener;
import com.ibm.contest.runtime.AfterVarReadListener;
import com.ibm.contest.runtime.AfterVarWriteListener;
import com.ibm.contest.runtime.AfterWaitListener;
import com.ibm.contest.runtime.BasicBlockEntryListener;
import com.ibm.contest.runtime.BeforeArrayCellReadListener;
import com.ibm.contest.runtime.BeforeArrayCellWriteListener;
import com.ibm.contest.runtime.BeforeInterruptListener;
import com.ibm.contest.runtime.BeforeJoinListener;
import com.ibm.contest.runtime.BeforeMonitorEnterListener;
import com.ibm.contest.runtime.BeforeMonitorExitListener;
import com.ibm.contest.runtime.BeforeNotifyListener;
import com.ibm.contest.runtime.BeforeStartListener;
import com.ibm.contest.runtime.BeforeVarReadListener;
import com.ibm.contest.runtime.BeforeVarWriteListener;
import com.ibm.contest.runtime.BeforeWaitListener;
import com.ibm.contest.runtime.ClassInitializationListener;
import com.ibm.contest.runtime.MethodEntryListener;
import com.ibm.contest.runtime.MethodExitListener;
import com.ibm.contest.runtime.TestResetListener;
import com.ibm.contest.runtime.ThreadBeginListener;
import com.ibm.contest.runtime.ThreadEndListener;
import com.ibm.contest.runtimecore.AfterConcurrentMethodListener;
import com.ibm.contest.runtimecore.BeforeConcurrentMethodListener;

public enum ListenerType {
    /**
     * All real kinds are declared before the pseudo ones, so real kinds take ordinals 0 through
     * REAL_LISTENER_TYPE_COUNT - 1 (0 to 30 with the 31 listed here). New real kinds belong above
     * UDP to keep that split.
     */
    THREAD_BEGIN(ThreadBeginListener.class),
    AFTER_START(AfterStartListener.class),
    THREAD_END(ThreadEndListener.class),
    METHOD_ENTRY(MethodEntryListener.class),
    METHOD_EXIT(MethodExitListener.class),
    BASIC_BLOCK(BasicBlockEntryListener.class),
    BEFORE_START(BeforeStartListener.class),
    BEFORE_MONITOR_ENTER(BeforeMonitorEnterListener.class),
    AFTER_MONITOR_ENTER(AfterMonitorEnterListener.class),
    BEFORE_MONITOR_EXIT(BeforeMonitorExitListener.class),
    AFTER_MONITOR_EXIT(AfterMonitorExitListener.class),
    BEFORE_WAIT(BeforeWaitListener.class),
    AFTER_WAIT(AfterWaitListener.class),
    BEFORE_NOTIFY(BeforeNotifyListener.class),
    AFTER_NOTIFY(AfterNotifyListener.class),
    BEFORE_JOIN(BeforeJoinListener.class),
    AFTER_JOIN(AfterJoinListener.class),
    BEFORE_INTERRUPT(BeforeInterruptListener.class),
    AFTER_INTERRUPT(AfterInterruptListener.class),
    BEFORE_VAR_READ(BeforeVarReadListener.class),
    AFTER_VAR_READ(AfterVarReadListener.class),
    BEFORE_VAR_WRITE(BeforeVarWriteListener.class),
    AFTER_VAR_WRITE(AfterVarWriteListener.class),
    BEFORE_ARRAY_CELL_READ(BeforeArrayCellReadListener.class),
    AFTER_ARRAY_CELL_READ(AfterArrayCellReadListener.class),
    BEFORE_ARRAY_CELL_WRITE(BeforeArrayCellWriteListener.class),
    AFTER_ARRAY_CELL_WRITE(AfterArrayCellWriteListener.class),
    TEST_RESET(TestResetListener.class),
    BEFORE_CONCURRENT_METHOD(BeforeConcurrentMethodListener.class),
    AFTER_CONCURRENT_METHOD(AfterConcurrentMethodListener.class),
    CLASS_INITIALIZATION(ClassInitializationListener.class),
    
    /** Pseudo-type for replacing constructor calls of java.net.DatagramSocket/MulticastSocket */
    UDP(null), // pseudo
    /**
     * Pseudo kind with a null interface, like UDP, so it is left out of REAL_LISTENER_TYPE_COUNT
     * and never matches a listener.
     */
    TIMEOUT_METHODS(null), // pseudo
    ;

    /** the interface that the associate listener should implement. Null for {@link #isPseudo() pseudo-listeners} */
    private final Class<?> listenerInterface_nullForPseudoTypes;

    /**
     * Computed during class initialization after all constants exist, so values() is already
     * complete; with the constants shown the result is 31.
     */
    public final static int REAL_LISTENER_TYPE_COUNT = getRealListenerTypeCount();

    ListenerType(Class<?> listenerInterface) {
        listenerInterface_nullForPseudoTypes = listenerInterface;
    }

    /**
     * Counts the constants whose interface is non-null. The assertion demands at least one pseudo
     * kind, so with assertions enabled, removing both UDP and TIMEOUT_METHODS would make class
     * initialization fail.
     */
    private static int getRealListenerTypeCount() {
        int toReturn = 0;

        for (ListenerType type : values()) {
            if (type.listenerInterface_nullForPseudoTypes != null) {
                ++toReturn;
            }
        }

        assert toReturn < values().length;
        return toReturn;
    }

    /**
     * Always false for pseudo kinds, and false for a null listener because Class.isInstance
     * returns false on null. Otherwise it is true when the listener's class implements the
     * interface, directly or through a supertype.
     */
    public boolean isImplementedBy(Object listener) {
        return listenerInterface_nullForPseudoTypes != null
               && listenerInterface_nullForPseudoTypes.isInstance(listener);
    }

    public boolean isPseudo() {
        return listenerInterface_nullForPseudoTypes == null;
    }
}

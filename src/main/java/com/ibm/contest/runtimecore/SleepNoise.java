package com.ibm.contest.runtimecore;

import com.ibm.contest.ListenerType;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.AfterInterruptListener;
import com.ibm.contest.runtime.BeforeInterruptListener;
import com.ibm.contest.runtime.VerbosePrinter;

/**
 * Sleep noise that keeps clear of interrupts: no sleep starts while an interrupt
 * is in progress, and an interrupt waits until no thread is sleeping.
 */
public final class SleepNoise implements BeforeInterruptListener, AfterInterruptListener {

    private static volatile boolean instanceCreated = false;
    /** Created by CoreRegistrar when the noise type takes interrupts; null otherwise. */
    private static volatile SleepNoise instance = null;
    private int numOfSleepers = 0;
    private int numOfInterrupters = 0;
    private final Object interruptLock = new Object();
    
    /**
     * The constructor registers itself as a listener for the interrupt events.
     */
    SleepNoise() {
        // Only one instance may exist, and this is checked only with assertions enabled.
        assert !instanceCreated;
        instanceCreated = true;
        
        Registrar.addListener(this, ListenerType.BEFORE_INTERRUPT, false);
        Registrar.addListener(this, ListenerType.AFTER_INTERRUPT, false);
    }

    static void initIfNeeded() {
        if (instance == null) {
            instance = new SleepNoise();
        }
    }

    public static SleepNoise getInstance() {
        return instance;
    }
    
    public void makeNoise(int howMuch) {
        synchronized (interruptLock) {
            // Checking the interrupters and taking a sleeper slot in one lock block means an
            // interrupter that has already counted itself either sees this sleeper or makes it
            // back off. A thread that is already interrupted is not put to sleep at all.
            if (numOfInterrupters > 0 || Thread.currentThread().isInterrupted()) {
                // Suppressed if an interrupt operation is being run now, or if
                // our thread was already interrupted:
                return;
            }
            else {
                numOfSleepers++;
            }
        }
        
        try {
            Thread.sleep(howMuch);
        }
        catch (InterruptedException e) {
            VerbosePrinter.verbosePrint("sleep took an interrupted exception!", VerbosePrinter.WARNING);

            // Restore the interrupted flag, in order to 
            // let the target method treat it:
            Thread.currentThread().interrupt();
        }
        finally {
            // The decrement is in finally so that beforeInterrupt does not spin forever when sleep
            // throws.
            synchronized (interruptLock) {
                numOfSleepers--;
            }
        }
    }

    // ===================================================== The listener events:
    
    /**
     * @see BeforeInterruptListener#beforeInterruptEvent(String, Thread)
     */
    public void beforeInterruptEvent(String startLocation, Thread interrupted) {
        beforeInterrupt();
    }

    /**
     * @see BeforeInterruptListener#beforeInterruptEvent(String, ThreadGroup)
     */
    public void beforeInterruptEvent(String startLocation, ThreadGroup group) {
        beforeInterrupt();
    }

    /**
     * @see AfterInterruptListener#afterInterruptEvent(String, Thread, Exception)
     */
    public void afterInterruptEvent(String startLocation, Thread interrupted, Exception e) {
        afterInterrupt();
    }

    /**
     * @see AfterInterruptListener#afterInterruptEvent(String, ThreadGroup, Exception)
     */
    public void afterInterruptEvent(String startLocation, ThreadGroup group, Exception e) {
        afterInterrupt(); 
    }

    // ===================================================== Service routines:
    
    /**
     * Marks an interrupt as in progress and spins until no thread is sleeping.
     */
    private void beforeInterrupt() {
        synchronized (interruptLock) {
            // The count is raised before waiting so that new sleeps are refused meanwhile. As a
            // counter, it lets overlapping interrupts from several threads nest.
            numOfInterrupters++;
        }
        
        // The lock is released between checks so that sleepers can reach their decrement.
        for (;;) {
            synchronized (interruptLock) {
                if (numOfSleepers == 0) {
                    break;
                }
            }
            Thread.yield();
        }

        assert numOfSleepers == 0;
    }

    /**
     * Marks the end of an interrupt operation.
     */
    private void afterInterrupt() {
        synchronized (interruptLock) {
            numOfInterrupters--;
        }
    }
    
}

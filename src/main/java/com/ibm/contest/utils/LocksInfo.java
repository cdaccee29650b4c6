package com.ibm.contest.utils;

import java.io.PrintStream;
import java.util.Map;

/**
 * The status of the locks the program uses: who holds each one, where it was taken, and which
 * threads wait to enter it or wait on it.
 */
public abstract class LocksInfo
{

    /** What a thread is doing with one lock. */
    public enum ThreadState
    {
        HOLDING, BEFORE_MONITOR_ENTER, IN_WAIT, NOT_TOUCHING
    }

    /** The status of one lock. */
    public interface LockInfo
    {
        Thread getHoldingThread();

        /** the location where the holding thread took the lock */
        String getAcquiringLocation();

        /** how many times the calling thread has entered the lock without leaving it */
        int getLockingDepth();

        /** threads about to enter the lock, each with its location */
        Map<Thread, String> getThreadsBeforeMonitorEnter();

        /** threads in (or just after) wait on the lock, each with its location */
        Map<Thread, String> getWaitingThreads();

        ThreadState getThreadState(Thread t);

        /** true if no thread holds, waits on or is about to enter the lock */
        boolean isEmpty();

        void writeReport(PrintStream out);
    }

    public abstract Map<Object, ? extends LockInfo> getLocksInfo();

    /** null if nothing is known about the lock */
    public abstract LockInfo getInfoFor(Object lock);

    public abstract void printReport(PrintStream out);
}

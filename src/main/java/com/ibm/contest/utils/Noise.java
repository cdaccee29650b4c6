package com.ibm.contest.utils;

import com.ibm.contest.config.NoiseType;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.runtimecore.NoiseConfig;
import com.ibm.contest.runtimecore.SleepNoise;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes one unit of noise of the configured type and strength, to shake thread interleavings.
 * Before NoiseConfig is initialized it does nothing.
 */
public final class Noise
{

    /** Wait noise waits on this monitor; wakeWaitNoise notifies it. */
    private static final Object WAIT_LOCK = new Object();

    /** Synchronized yields are made holding this lock, so they also serialize the noisy threads. */
    private static final Object SYNCH_YIELDS_LOCK = new Object();

    /** Counted only with -Dcom.ibm.contest.countNoise; printed at exit. */
    static final AtomicInteger noiseCount = new AtomicInteger();

    private Noise()
    {
    }

    public static void makeNoise()
    {
        NoiseConfig config = NoiseConfig.getInstance();
        if (config == null)
        {
            return;
        }
        if (config.countNoise && noiseCount.getAndIncrement() == 0)
        {
            Runtime.getRuntime().addShutdownHook(new Thread()
            {
                @Override
                public void run()
                {
                    VerbosePrinter.verbosePrint("noise made " + noiseCount.get() + " times", 0);
                }
            });
        }
        NoiseType type = config.noiseType;
        if (type == NoiseType.mixed)
        {
            type = NoiseType.values()[config.random.nextInt(NoiseType.NUM_OF_TYPES_IN_MIXED)];
        }
        final int strength = config.strength;
        switch (type)
        {
        case yields:
            for (int i = 0; i < strength; i++)
            {
                Thread.yield();
            }
            break;
        case synchYields:
            synchronized (SYNCH_YIELDS_LOCK)
            {
                for (int i = 0; i < strength; i++)
                {
                    Thread.yield();
                }
            }
            break;
        case sleeps:
            // Sleeps go through SleepNoise, which keeps them clear of interrupts.
            SleepNoise.getInstance().makeNoise(strength);
            break;
        case waits:
            // wait(0) would wait for a notify without timeout
            synchronized (WAIT_LOCK)
            {
                try
                {
                    WAIT_LOCK.wait(Math.max(strength, 1));
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            break;
        case busyWait:
            // strength is in microseconds of spinning
            final long end = System.nanoTime() + strength * 1000L;
            while (System.nanoTime() < end)
            {
                // spin
            }
            break;
        default:
            throw new AssertionError(type);
        }
    }

    /** Wakes the threads in wait noise, so that they go on before their timeout. */
    public static void wakeWaitNoise()
    {
        synchronized (WAIT_LOCK)
        {
            WAIT_LOCK.notifyAll();
        }
    }
}

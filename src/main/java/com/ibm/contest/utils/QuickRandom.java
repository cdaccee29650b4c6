package com.ibm.contest.utils;

import com.ibm.contest.config.StateHolder;

/**
 * A fast, not thread-safe pseudo-random number generator for tests.
 */
public final class QuickRandom
{
    public static final int DEFAULT_FREQUENCY = 100;

    private long seed = System.currentTimeMillis();
    private int frequency;
    
    private final Object lock = new Object();
    private int counter = 0;
    
    private QuickRandom(long seed, int frequency)
    {
        this.seed = seed;
        this.frequency = frequency;
    }

    /**
     * Creates a new generator with the given pace frequency.  The seed is taken
     * from the last created instance, or else from the runtime's seed in a test
     * runtime, or else from the current time.
     *
     * @return An object representing a pseudo-random number generator.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "LI_LAZY_INIT_STATIC",
                      justification = "thread unsafety is the point of the class")
    public static QuickRandom newInstance(int frequency)
    {
        long seed;
        
        // A new generator starts from the current seed of the previous one. Two generators created
        // in a row without drawing in between produce identical sequences.
        if (lastInstance != null)
            seed = lastInstance.seed;
        else if (StateHolder.isTestRuntime())
            seed = StateHolder.getSeed();
        else seed = System.currentTimeMillis();
        
        lastInstance = new QuickRandom(seed, frequency);
        return lastInstance;
    }

    private static QuickRandom lastInstance = null;

    public long getCurrentSeed() { return seed; }

    public void setCurrentSeed(long seed) { this.seed = seed; }
    
    public int getFrequency() { return frequency; }

    public void setFrequency(int frequency) { this.frequency = frequency; }
    
    public int synchronizeSeed()
    {
        // This is the only synchronized member. The returned values are distinct and increasing
        // across threads, starting from 0.
        synchronized (lock) { return counter++; }
    }

    /*
     * Linear congruential generator over a 48-bit seed.
     */
    
    private static final long BIT_MASK = 0xFFFFFFFFFFFFL;
    

    private int next(int maxBits)
    {
        // The seed is kept to its low 48 bits by the mask. The result is the top maxBits bits: for
        // maxBits 31, the shift is 17 and the result lies in [0, 2^31). For maxBits 32, the cast
        // to int may give a negative value.
        seed = (seed * 25214903917L + 11L) & BIT_MASK;
        return (int)(seed >>> (48 - maxBits));
    }

    /**
     * Returns a pseudo-random, uniformly distributed {@code int} value between
     * 0 (inclusive) and the specified value (exclusive), drawn from this random
     * number generator's sequence.
     * 
     * @param bound the upper bound (exclusive), must be positive
     * @return the next value
     */
    public int nextInt(int bound)
    {
        if (bound <= 0)
            throw new IllegalArgumentException("n must be positive");
    
        // For a power of two, the top bits are used directly. With bound 8, the result is the top
        // 3 of the 31 drawn bits.
        if ((bound & -bound) == bound)    // i.e., bound is a power of 2
            return (int)((bound * (long) next(31)) >> 31);
    
        int bits, val;
        do
        {
            bits = next(31);
            val = bits % bound;
        }
        while (bits - val + (bound-1) < 0);
        
        return val;
    }
    
    /**
     * Returns a pseudo-random {@code long} value built from 63 bits drawn from
     * this random number generator's sequence.
     * 
     * @return the next value
     */
    public long nextNonNegativeLong()
    {
        return ((long)next(31) << 32) + (next(32) & 0xFFFFFFFFL);
    }
    
    /**
     * Returns a pseudo-random, uniformly distributed boolean value drawn from
     * this random number generator's sequence.
     * 
     * @return the next value
     */
    public boolean nextBoolean() { return next(1) != 0; }

    /**
     * Returns a pseudo-random boolean value, whose probability of being
     * {@code true} is about {@code promil / 1000}.  When {@code promil} is zero
     * or less, the result is always {@code false}; when it's 1000 or more,
     * always {@code true}.
     * 
     * @param promil the probability of {@code true}, in thousandths
     * @return the next value
     */
    public boolean nextPromil(int promil)
    {
        // next(31) is never negative, so the remainder lies in 0..999. With promil 800, about 80%
        // of the results are true.
        return next(31) % 1000 < promil;
    }
    
    /**
     * Returns {@code true} with a probability of about {@code frequency / 1000}.
     * 
     * @return the next value
     */
    public boolean nextPace()
    {
        // The seed step is the same as in next. The shift by 17 yields the same 31 bits as
        // next(31). With frequency 100, about 10% of the paces are true.
        seed = (seed * 25214903917L + 11L) & BIT_MASK;
        return ((int)(seed >>> 17)) % 1000 < frequency;
    }
    
    public static void main(String[] args)
    {
        QuickRandom random = QuickRandom.newInstance(200);
        
        for (int i = 1; i < 10000; i *= 10)
        {
            System.out.println("5 random integers up to " + i);
            for (int j = 0; j < 5; j++)
                System.out.println(random.nextInt(i));
        }
        
        System.out.println("10 random non-negative longs:");
        for (int i = 0; i < 10; i++)
            System.out.println(random.nextNonNegativeLong());
        
        System.out.println("5 random booleans:");
        for (int i = 0; i < 5; i++)
            System.out.println(random.nextBoolean());
        
        System.out.println("100 randoms in promil 800:");
        int trues = 0, falses = 0;
        for (int i = 0; i < 100; i++)
        {
            boolean rp = random.nextPromil(800);
            if (rp) trues++;
            else falses++;
        }
        System.out.println("trues: " + trues + ", falses: " + falses);
        
        System.out.println("100 paces, setting promil to: " + random.getFrequency());
        trues = 0; falses = 0;
        for (int i = 0; i < 100; i++)
        {
            boolean pace = random.nextPace();
            if (pace) trues++;
            else falses++;
        }
        System.out.println("trues: " + trues + ", falses: " + falses);
    }
}

package com.ibm.contest.utils;

import java.util.Map;

/**
 * Gives each object a serial number that stays the same for as long as the object lives.
 * Objects are told apart by identity, not by equals.
 */
public final class ObjectEnumerator
{
    private static final Map<Object, Integer> NUMBERS = new WeakIdentityHashMap<Object, Integer>(128);

    private static int next = 0;

    private ObjectEnumerator()
    {
    }

    public static synchronized int getNumber(Object o)
    {
        Integer n = NUMBERS.get(o);
        if (n == null)
        {
            n = Integer.valueOf(next++);
            NUMBERS.put(o, n);
        }
        return n.intValue();
    }
}

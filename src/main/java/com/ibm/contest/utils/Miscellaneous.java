package com.ibm.contest.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * How threads, objects and values are written in reports.
 */
public final class Miscellaneous
{
    /** the classes whose values are printed as they are */
    public static final Set<Class<?>> PRIMITIVE_WRAPPERS = Collections.unmodifiableSet(new HashSet<Class<?>>(
            Arrays.<Class<?>>asList(Boolean.class, Character.class, Byte.class, Short.class, Integer.class,
                    Long.class, Float.class, Double.class)));

    private Miscellaneous()
    {
    }

    /** class:name, e.g. java.lang.Thread:main */
    public static String getThreadString(Thread t)
    {
        return t.getClass().getName() + ':' + t.getName();
    }

    /** class@hexIdentityHash, e.g. java.lang.Object@1b6d3586, or null */
    public static String getObjectString(Object o)
    {
        if (o == null)
        {
            return "null";
        }
        String className = o.getClass().getName();
        if (o.getClass().isArray())
        {
            className = fixArrayClassName(className);
        }
        return className + '@' + Integer.toHexString(System.identityHashCode(o));
    }

    /** A wrapped primitive as its value, any other object as in {@link #getObjectString(Object)}. */
    public static String getValueObjectString(Object o)
    {
        if (o != null && PRIMITIVE_WRAPPERS.contains(o.getClass()))
        {
            return o.toString();
        }
        return getObjectString(o);
    }

    /** Turns the name of an array class into source form: "[I" gives "int[]". */
    public static String fixArrayClassName(String className)
    {
        int dims = 0;
        while (dims < className.length() && className.charAt(dims) == '[')
        {
            dims++;
        }
        if (dims == 0)
        {
            return className;
        }
        final String element = className.substring(dims);
        final StringBuilder sb = new StringBuilder();
        switch (element.charAt(0))
        {
        case 'Z': sb.append("boolean"); break;
        case 'C': sb.append("char"); break;
        case 'B': sb.append("byte"); break;
        case 'S': sb.append("short"); break;
        case 'I': sb.append("int"); break;
        case 'J': sb.append("long"); break;
        case 'F': sb.append("float"); break;
        case 'D': sb.append("double"); break;
        default: sb.append(element, 1, element.length() - 1); // Lpkg.Name;
        }
        for (int i = 0; i < dims; i++)
        {
            sb.append("[]");
        }
        return sb.toString();
    }
}

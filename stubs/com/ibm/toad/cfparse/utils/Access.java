// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse.utils;

/** Tests on the access_flags of a class file. */
public final class Access {
    private Access() {
    }

    public static boolean isPublic(int access) {
        return (access & 0x0001) != 0;
    }

    public static boolean isStatic(int access) {
        return (access & 0x0008) != 0;
    }

    public static boolean isSynchronized(int access) {
        return (access & 0x0020) != 0;
    }
}

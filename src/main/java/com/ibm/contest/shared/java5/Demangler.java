package com.ibm.contest.shared.java5;

/**
 * Whether C/C++ function names are demangled.
 */
public final class Demangler {

	private Demangler() {
	}

	public static boolean isDemangleEnabled() {
		return true;
	}
}

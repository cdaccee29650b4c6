package com.ibm.contest.shared;

/**
 * Holds the product's version lines.
 */
public abstract class OurProductVersionHandler {

	public abstract String[] getVersionInfo();

	/** Prints each version line to System.out. */
	public void printVersionInfo() {
		for (String line : getVersionInfo()) {
			System.out.println(line);
		}
	}
}

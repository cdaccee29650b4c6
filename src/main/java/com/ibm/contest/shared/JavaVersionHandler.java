package com.ibm.contest.shared;

/**
 * The version of the running Java, from java.specification.version: "1.6" gives 1.6f and 6, "17"
 * gives 17.0f and 17. An unreadable version gives 0.
 */
public final class JavaVersionHandler {
	public static final float versionFloat;
	public static final int versionInt;

	static {
		float f = 0;
		int i = 0;
		try {
			final String spec = System.getProperty("java.specification.version");
			f = Float.parseFloat(spec);
			i = spec.startsWith("1.") ? Integer.parseInt(spec.substring(2)) : (int) f;
		} catch (RuntimeException e) {
			// no usable version: leave 0
		}
		versionFloat = f;
		versionInt = i;
	}

	private JavaVersionHandler() {
	}
}

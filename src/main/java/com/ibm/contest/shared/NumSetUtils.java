package com.ibm.contest.shared;

import java.util.SortedSet;

public final class NumSetUtils {
	private NumSetUtils() {
	}

	/**
	 * Writes the numbers in ascending order, separated by commas, with runs of consecutive numbers
	 * collapsed and no spaces: {3,6,7,8} gives "3,6-8".
	 */
	public static String numSetToString(SortedSet<Integer> nums) {
		final StringBuilder sb = new StringBuilder();
		int first = 0;
		int last = 0;
		boolean inRun = false;
		for (int n : nums) {
			if (inRun && n == last + 1) {
				last = n;
				continue;
			}
			if (inRun) {
				appendRun(sb, first, last);
			}
			first = last = n;
			inRun = true;
		}
		if (inRun) {
			appendRun(sb, first, last);
		}
		return sb.toString();
	}

	private static void appendRun(StringBuilder sb, int first, int last) {
		if (sb.length() > 0) {
			sb.append(',');
		}
		sb.append(first);
		if (last != first) {
			sb.append('-').append(last);
		}
	}
}

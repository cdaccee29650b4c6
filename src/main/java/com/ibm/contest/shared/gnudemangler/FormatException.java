/*
 * Checked error for a malformed mangled name. The message shows the string with '%' inserted at
 * the failing index; for example, "abc" failing at 1 gives [a%bc].
 */
package com.ibm.contest.shared.gnudemangler;

public class FormatException extends Exception
{
	private static final long serialVersionUID = 2L;
	
	FormatException(String mangledString, int index, Throwable cause) {
		super(
				String.format("bad mangled function name: [%s], problem at place marked by '%%'",
						new StringBuilder(mangledString).insert(index, '%')),
				cause
		);
	}
}

package com.ibm.contest.coverage;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * A named field of a coverage task.
 */
public class Field {
	private String name;
	private boolean isInteger = false;
	private boolean excludeInFocusByDefault = false;
	
	public Field(String name) {
		this.name = name;
	}

	/**
	 * Three lines per field: the name, 'i' for integer or 's' for string, and 'x' if excluded in
	 * focus by default or 'i' if included. A string field "varName" gives "varName", "s", "i".
	 */
	void writeToAttributesFile(BufferedWriter writer)
	throws IOException {
		writer.write(name);
		writer.newLine();
		writer.write(isInteger ? 'i' : 's');
		writer.newLine();
		writer.write(excludeInFocusByDefault ? 'x' : 'i');
		writer.newLine();
	}
	
	/**
	 * The intent here is to indicate that this field, by default, should be excluded in the focus dialog box. Users can, of course, include it if they so desire.
	 * Just use this like:
	 * <code>
	 * 		Field field = ... // create a field normally
	 * 		field.excludeByDefaultInFocus();
	 * </code>
	 */
	public void excludeByDefaultInFocus() {
		excludeInFocusByDefault = true;
	}


	/**
	 * The suffix becomes part of the name used in the trace header and attributes file. For
	 * example, "f" with '1' becomes "f1".
	 */
	public void addSuffixToName(char c) {
		name = name + c;
	}

	public void setInteger(boolean val) {
		isInteger = val;
	}

	String getName() {
		return name;
	}
}

package com.ibm.contest.shared;

/**
 * Read access to a set of properties.
 */
public interface PropertiesReader {

	String getStringProperty(String key, String defaultValue);

	/** A required property is not set (or is blank). */
	class MissingPropertyException extends Exception {
		private static final long serialVersionUID = 1L;

		public MissingPropertyException(String key) {
			super("missing property: " + key);
		}
	}

	/** A boolean property holds something other than true or false. */
	class BooleanFormatException extends Exception {
		private static final long serialVersionUID = 1L;

		public BooleanFormatException(String value) {
			super("illegal boolean value (expected true or false): " + value);
		}
	}

	/** An enum property names no constant of its enum. */
	class IllegalEnumValueException extends Exception {
		private static final long serialVersionUID = 1L;

		public IllegalEnumValueException(IllegalArgumentException cause) {
			super(cause.getMessage(), cause);
		}
	}
}

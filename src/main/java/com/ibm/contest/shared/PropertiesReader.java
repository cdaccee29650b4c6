package com.ibm.contest.shared;

/**
 * Read access to a set of properties, with typed getters.
 */
public interface PropertiesReader {

	String getProperty(String key);

	String getStringProperty(String key, String defaultValue);

	String getStringProperty(String key) throws MissingPropertyException;

	int getIntProperty(String key, int defaultValue);

	int getIntProperty(String key) throws MissingPropertyException;

	long getLongProperty(String key, long defaultValue);

	long getLongProperty(String key) throws MissingPropertyException;

	float getFloatProperty(String key) throws MissingPropertyException;

	boolean getBooleanProperty(String key, boolean defaultValue) throws BooleanFormatException;

	boolean getBooleanProperty(String key) throws BooleanFormatException, MissingPropertyException;

	<T extends Enum<T>> T getEnumProperty(String key, Class<T> enumClass)
			throws MissingPropertyException, IllegalEnumValueException;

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

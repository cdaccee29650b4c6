package com.ibm.contest.shared;

/**
 * Write access to a set of properties; values are stored as text.
 */
public interface PropertiesWriter {

	void setStringProperty(String key, String value);

	void setProperty(String key, boolean value);

	void setProperty(String key, int value);
}

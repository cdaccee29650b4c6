package com.ibm.contest.runtime;

/** receiver is null for a static field; typeCode is 0 byte, 1 char, 2 short, 3 int, 4 long. */
public interface AfterVarWriteListener {
	void afterBooleanVarWriteEvent(String location, String varName, Object receiver, boolean value);
	void afterDoubleVarWriteEvent(String location, String varName, Object receiver, double value);
	void afterFloatVarWriteEvent(String location, String varName, Object receiver, float value);
	void afterIntegralVarWriteEvent(String location, String varName, Object receiver, long value, int typeCode);
	void afterRefVarWriteEvent(String location, String varName, Object receiver, Object value, String declaredType);
}

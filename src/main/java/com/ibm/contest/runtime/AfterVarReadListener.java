package com.ibm.contest.runtime;

/** receiver is null for a static field; typeCode is 0 byte, 1 char, 2 short, 3 int, 4 long. */
public interface AfterVarReadListener {
	void afterBooleanVarReadEvent(String location, String varName, Object receiver, boolean value);
	void afterDoubleVarReadEvent(String location, String varName, Object receiver, double value);
	void afterFloatVarReadEvent(String location, String varName, Object receiver, float value);
	void afterIntegralVarReadEvent(String location, String varName, Object receiver, long value, int typeCode);
	void afterRefVarReadEvent(String location, String varName, Object receiver, Object value, String declaredType);
}

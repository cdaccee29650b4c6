package com.ibm.contest.runtime;

/** receiver is null for a static field; typeCode is 0 byte, 1 char, 2 short, 3 int, 4 long. */
public interface BeforeVarWriteListener {
	void beforeBooleanVarWriteEvent(String location, String varName, Object receiver, boolean value);
	void beforeDoubleVarWriteEvent(String location, String varName, Object receiver, double value);
	void beforeFloatVarWriteEvent(String location, String varName, Object receiver, float value);
	void beforeIntegralVarWriteEvent(String location, String varName, Object receiver, long value, int typeCode);
	void beforeRefVarWriteEvent(String location, String varName, Object receiver, Object value, String declaredType);
}

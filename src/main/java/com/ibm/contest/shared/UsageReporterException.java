package com.ibm.contest.shared;

/** 
 * An exception thrown by {@link UsageReporter}
 */
public class UsageReporterException extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	public UsageReporterException(String reason){
		super(reason);
	}
	/**
	 * Wraps I/O failures from the network or file reporting.
	 */
	public UsageReporterException(Exception e){
		super(e);
	}
}

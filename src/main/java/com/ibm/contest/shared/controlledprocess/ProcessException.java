/*
 * Checked failure of a controlled process run, built from a message or a cause.
 */
package com.ibm.contest.shared.controlledprocess;

public class ProcessException extends Exception
{
	ProcessException(String msg) {super(msg);}
	ProcessException(Throwable e) {super(e);}
}

package com.ibm.contest.shared.controlledprocess;

import java.io.IOException;

/* class describing the results of running a command. the following provide
 * information: the contents of stdout, the content of stderr, whether or not the process
 * terminated due to timeout, and the total running time. in addition, the act of
 * creating a ProcessResults object can be given various flags regarding what the user
 * considers successful completion and what the user prints
 */
public class ProcessResults
{	
	public final String stdout;
	public final String stderr;
	public final boolean timeouted;
	public final long totalRunningTime;
	private final int exitCode;
	private final boolean exitCodeAvailable;
	private final ProcessException failure;

	/**
	 * The run could not be done at all: no output, runtime -1, no exit code. The results always
	 * count as failed.
	 */
	ProcessResults(IOException failure_) {
		stdout = null;
		stderr = null;
		timeouted = false;
		totalRunningTime = -1;
		exitCode = 0;
		exitCodeAvailable = false;
		failure = new ProcessException(failure_);
	}	

	/**
	 * Checks run in order: output policy, then timeout, then exit code. Only the first breach is
	 * kept. The exit code is not checked when the process timed out.
	 */
	ProcessResults(ProcessEndData data,
			OutputPolicy outputPolicy, boolean allowTimeouting, boolean allowFailing) {
		stdout = data.stdout;
		stderr = data.stderr;
		timeouted = data.timeouted;
		totalRunningTime = data.runtime;
		exitCode = data.exitCode;
		exitCodeAvailable = true;

		String error = outputPolicy.returnErrorMsgIfDoesntAllow(stdout, stderr);
		if (error == null) { 			
			if (data.timeouted) {
				if (!allowTimeouting) error = "process timeouted";
			} else {
				if (data.exitCode != 0 && !allowFailing)
					error = "bad exit code";
			}
		}	
		if (error == null) failure = null;
		else failure = new ProcessException(error);
	}
	
	/**
	 * For subclasses. These results never fail, and getExitCode throws because no exit code is
	 * recorded.
	 */
	protected ProcessResults(String stdout_, String stderr_, boolean timeouted_, long totalRunningTime_)
	{
		stdout = stdout_;
		stderr = stderr_;
		timeouted = timeouted_;
		totalRunningTime = totalRunningTime_;
		exitCode = 0;
		exitCodeAvailable = false;
		failure = null;
	}
	
	public ProcessResults throwCheckedIfFailed() throws ProcessException {
		if (failure != null) throw failure;
		else return this;
	}
	
	public ProcessResults throwUncheckedIfFailed() {
		if (failure != null) throw new RuntimeException(failure);
		else return this;
	}
	
	/**
	 * Throws AssertionError when the results came from an I/O failure or the protected
	 * constructor.
	 */
	public int getExitCode() {
		if (exitCodeAvailable) return exitCode;
		else throw new AssertionError();
	}
}

/*
 * Defines which output streams a controlled process may write to. Each constant checks captured
 * stdout and stderr, returning an error message on a violation or null if it passes. addStdout
 * widens a policy so that it also permits standard output.
 */
package com.ibm.contest.shared.controlledprocess;

public enum OutputPolicy
{
	NONE {
		@Override String returnErrorMsgIfDoesntAllow(String stdout, String stderr) {
			// Any non-empty stream fails; only two empty strings pass.
			if (stdout.length() > 0 || stderr.length() > 0) {
				return "process unexpectedly printed something";
			} else return null;
		}

		@Override public OutputPolicy addStdout() {
			// Widening NONE to allow stdout yields STDOUT_ONLY.
			return STDOUT_ONLY; 
		}
	},
	
	STDOUT_ONLY {
		@Override String returnErrorMsgIfDoesntAllow(String stdout, String stderr) {
			if (stderr.length() > 0) {
				return "process unexpectedly printed to standard error";
			} else return null;
		}

		@Override public OutputPolicy addStdout() {
			return STDOUT_ONLY;
		}
	},
		
	STDERR_ONLY {
		@Override String returnErrorMsgIfDoesntAllow(String stdout, String stderr) {
			if (stdout.length() > 0) {
				return "process unexpectedly printed to standard output";
			} else return null;
		}

		@Override public OutputPolicy addStdout() {
			// Stderr was already allowed, so adding stdout permits both streams.
			return STDOUT_AND_STDERR;
		}
	},
	
	STDOUT_AND_STDERR {
		@Override String returnErrorMsgIfDoesntAllow(String stdout, String stderr) {
			// Every combination of output passes.
			return null;
		}

		@Override public OutputPolicy addStdout() {
			return STDOUT_AND_STDERR;
		}
	},
	;
	
	/* return value: the error message if the output doesn't conform to the policy,
	 * null otherwise.
	 */
	abstract String returnErrorMsgIfDoesntAllow(String stdout, String stderr);
	public abstract OutputPolicy addStdout();
}

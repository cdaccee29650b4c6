/*
 * Collects the settings for launching an external command (input text, working directory,
 * environment, time limits, and which failures to tolerate) and then runs it. run starts the
 * process through a ProcessBuilder and hands it to ControlledProcess, which feeds the input,
 * enforces the total and between-outputs time limits, and captures the output. It then wraps the
 * end data, together with the output policy and the tolerance flags, in a ProcessResults. Setters
 * return this so calls can be chained, and they only take effect if called before run, since run
 * reads the fields at that point.
 */
package com.ibm.contest.shared.controlledprocess;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ControlledProcessBuilder
{
	public final static long DEFAULT_MAXIMAL_RUNNING_TIME = 30 * 1000;//milliseconds
        /**
         * ControlledProcess compares each limit with this value and schedules no terminator for a
         * limit that equals it.
         */
        public final static long NO_TIME_LIMIT = -1;
        
	/**
	 * By default there is no stuck-process detection and the total running time is limited to 30
	 * seconds.
	 */
	private long maxDelayBetweenOutputs = NO_TIME_LIMIT;
        private long maxExecutionTime = DEFAULT_MAXIMAL_RUNNING_TIME;
	private String input;
	private final OutputPolicy outputPolicy;
	private final ProcessBuilder builder;
	private final Logger logger;
	/**
	 * These flags are passed on to ProcessResults, which decides whether a timeout or a nonzero
	 * exit code counts as acceptable.
	 */
	private boolean allowTimeout = false;
	private boolean allowBadExitCode = false;
	
	public ControlledProcessBuilder(List<String> cmd,OutputPolicy outputPolicy, Logger logger)
	{
		this.logger = logger;
		this.outputPolicy = outputPolicy;
		builder = new ProcessBuilder(cmd);
	}
	
	public ControlledProcessBuilder setInput(String input)
	{
		this.input = input;
		return this;
	}
	
        /*
         * Running dir is where the process is started.
         */
	public ControlledProcessBuilder setRunningDir(File runningDir)
	{
		this.builder.directory(runningDir);
		return this;
	}
	
        /**
         * @param timeMillisecs the time to allow the process to run after which the process will be killed.
         */
	public ControlledProcessBuilder setMaximalRunningTime(long timeMillisecs)
	{
		this.maxExecutionTime = timeMillisecs;
		return this;
	}
	
        /**
         * @param timeMillisecs the time that is allowed to wait between each two consecutive outputs
         *                      (to both stdout and stderr) of the process. After that time, the
         *                      process is considered "stuck" and it will be forcefully terminated
         */
        public ControlledProcessBuilder setMaximalTimeBetweenOutputs(long timeMillisecs) {
            this.maxDelayBetweenOutputs = timeMillisecs;
            return this;
        }
        
	public ControlledProcessBuilder addEnvVars(Map<String,String> vars)
	{
		// The child inherits this process's environment, and putAll replaces any inherited
		// variable that has the same name.
		builder.environment().putAll(vars);
		return this;
	}

	public ControlledProcessBuilder allowTimeout()
	{
		this.allowTimeout=true;
		return this;
	}
	
	public ControlledProcessBuilder allowBadExitCode()
	{
		this.allowBadExitCode=true;
		return this;
	}
	
	/**
	 * Inserts the argument right after the program name; for example, [java, -jar, x] with "-v"
	 * becomes [java, -v, -jar, x]. An empty command throws IndexOutOfBoundsException.
	 */
	protected void addFirstArgument(String str)
	{ 
		LinkedList<String> cmd = new LinkedList<String>(builder.command());
		cmd.add(1, str);
		builder.command(cmd);
	}

	public ProcessResults run()
	{
		makeVisualSpaceInLog();
		logSetting();
		
		Process p = null;
		final ControlledProcess resilientProcess;
		try
		{
			p = builder.start();
			resilientProcess = new ControlledProcess(p, maxDelayBetweenOutputs, maxExecutionTime, input, logger);
		}
		catch (IOException ex)
		{
			// If start fails, p stays null; if it is set, the process started but feeding its
			// input failed, so it is killed rather than left running.
			if (p != null)
				p.destroy(); // started, but its input could not be fed
			// A launch failure is returned as a result holding the exception instead of being
			// thrown.
			return new ProcessResults(ex);
		}		
		
		// This blocks until the process ends or is killed and both output streams have been read
		// to the end.
		final ProcessEndData processEndData = resilientProcess.run();
		processEndData.log(logger);
		makeVisualSpaceInLog();
		
		return new ProcessResults(processEndData, outputPolicy, allowTimeout, allowBadExitCode);
	}

	private void logSetting()
	{
		logger.fine("Executing the following command:");
		logger.fine(getCommandAsString());
		File runningDir=builder.directory();		
		if (runningDir!=null)
			logger.fine("in dir: "+runningDir);
	}
	
	private void makeVisualSpaceInLog()
	{
		logger.fine("==============================================================================");
	}
	
	private String getCommandAsString()
        {
            final StringBuilder cmdStr = new StringBuilder();
            // Each argument is followed by a space, and trim removes the one left after the last
            // argument.
            for (final String arg : builder.command()) {
                appendQuotedStringTo(arg, cmdStr);
                cmdStr.append(' ');
            }
            return cmdStr.toString().trim();
        }
        
	private static void appendQuotedStringTo(String arg, StringBuilder cmdStr)
        {
		// Only spaces trigger quoting, so an argument like my dir is logged as "my dir" while tabs
		// and inner quotes are left as they are.
		boolean containsSpaces = arg.indexOf(' ')>=0;
		if (containsSpaces)
			cmdStr.append('"');
                cmdStr.append(arg);
		if (containsSpaces)
			cmdStr.append('"');
        }	
}

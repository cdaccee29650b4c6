package com.ibm.contest.shared.controlledprocess;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * This class is a simple Factory class for retrieving the loggers used for documenting the process execution.
 * DON'T USE THE LOGGER FOR ANY OTHER USE
 */
public class ExecutionLoggerFactory
{
	private ExecutionLoggerFactory(){}
	
  private static final String ENDL = System.getProperty("line.separator");
    
	private static final Formatter formatter = new SimpleFormatter()
	{
	    @Override
	    public String format(LogRecord logRecord)
	    {
	      return logRecord.getMessage()+ENDL;
	    }
	  };
	  
	  private static final Handler consoleHandler = new Handler(){

			@Override
			public void close() throws SecurityException
			{
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void publish(LogRecord record)
			{
				final int recordLevel = record.getLevel().intValue();
				if (recordLevel<Level.INFO.intValue())
					return;//lower levels (fine, finer, finest, etc.) are not printed to the console
				final PrintStream ps;
				if (recordLevel >= Level.WARNING.intValue())// warning or a higher level (severe, etc.)
					ps = System.err;
				else //a regular level (info, etc.)
					ps = System.out;
				ps.print(formatter.format(record));
			}
		};
		
	public static Logger get(String loggerId)
	{
		final Logger logger = Logger.getLogger(loggerId);
		// a logger that an earlier call has set up keeps its handlers, and gets no more
		if (Arrays.asList(logger.getHandlers()).contains(consoleHandler))
			return logger;
		logger.setUseParentHandlers(false);
		
		logger.addHandler(consoleHandler);
		
		final Handler fileHandler;
		try
		{
			fileHandler = new FileHandler(loggerId+".log");
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		fileHandler.setFormatter(formatter);
		logger.addHandler(fileHandler);
		
		logger.setLevel(Level.FINE);
		
		return logger;		
	}
}

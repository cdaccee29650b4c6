/*
 * Sends usage reports as key-value maps to "addRecord.php" through UsageReporterThread, on a new
 * thread by default, or inline on the caller's thread when the contest.usageReportSynch system
 * property is set. Each report carries one of two exception handlers. Both handlers append the
 * failure to a log file in the working directory through a logger that is set up on first use, and
 * the main-report handler also prints a verbose message.
 */
package com.ibm.contest;

import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.UsageReporterException;
import com.ibm.contest.shared.UsageReporterExceptionHandler;
import com.ibm.contest.shared.UsageReporterThread;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class UsageReportSender
{
    /**
     * Read once when the class loads; only the property's presence counts, so any value, even an
     * empty one, selects synchronous sending.
     */
    private static final boolean reportSynchronously = System.getProperty("contest.usageReportSynch") != null;
    
    /**
     * Holder class: its static initializer runs only when logger is first touched, so the log file
     * is opened only once a failure is actually logged.
     */
    private static class FailuresLogger
    {
        final static Logger logger;
        
        static
        {
            logger = Logger.getLogger("com.ibm.contest.failedUsageReports");
            // Keeps failure records off the root logger's console output; they go only to the file
            // handler below.
            logger.setUseParentHandlers(false);
            
            try
            {
                // Append mode keeps records across runs; the relative name resolves against the
                // process working directory.
                final Handler fileHandler = new FileHandler("com.ibm.contest.failedUsageReports.txt", true);
                final Formatter formatter = new SimpleFormatter();
                fileHandler.setFormatter(formatter);
                logger.addHandler(fileHandler);
            }
            catch (final IOException e)
            {
                // If the file cannot be opened, the logger is left with no handler, so later
                // records are not written anywhere.
                e.printStackTrace();
            }
            
            logger.setLevel(Level.ALL);
        }
    }
    
    private static void logException(Exception e)
    {
        FailuresLogger.logger.log(Level.SEVERE, "UsageReporterException: " + e.getMessage(), e);
    }
    
    private static final UsageReporterExceptionHandler mainReportExcHandler = new UsageReporterExceptionHandler()
    {
        public void handle(UsageReporterException e)
        {
            VerbosePrinter.verbosePrint("Usage report exception: " + e.getMessage(), 4);
            logException(e);
        }
    };
    
    private static final UsageReporterExceptionHandler midRunReportExcHandler = new UsageReporterExceptionHandler()
    {
        public void handle(UsageReporterException e)
        {
            logException(e);
        }
    };
    
    public static void sendMainUsageReport(final MainUsageReportParams params)
    {
        sendReport(new UsageReporterThread("addRecord.php", params.asMap(), mainReportExcHandler));
        // In asynchronous mode this prints once the thread is started, before the report has
        // finished.
        VerbosePrinter.verbosePrint("Sent usage report", 0);
    }
    
    public static void sendSpecialOpReport(final String type)
    {
        final Map<String, String> map = new TreeMap<String, String>();
        
        map.put("table", "contestSpecialOps");
        map.put("user", System.getProperty("user.name"));
        map.put("type", type);
        
        sendReport(new UsageReporterThread("addRecord.php", map, midRunReportExcHandler));
    }

    /**
     * start() runs the report on a new thread; the synchronous path calls run() so the caller
     * blocks until it finishes.
     */
    private static void sendReport(final UsageReporterThread runnable)
    {
        if (reportSynchronously)
        {
            runSynchronously(runnable);   
        }
        else
        {
            runnable.start();
        }
    }

    private static void runSynchronously(final Runnable runnable)
    {
        runnable.run();
    }
}

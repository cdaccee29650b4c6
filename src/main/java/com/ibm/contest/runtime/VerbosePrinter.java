/*
 * Routes ConTest diagnostic messages, by severity, to the console and to a log file. Each message
 * gets a severity prefix, and console output is filtered by the contest.verbose system property,
 * read once in the static initializer. File output goes through one shared DeferredFileWriter,
 * which queues messages until canStartPrintingToFile is called. At that point it opens a log file
 * chosen by the current StateHolder state and replays the queue.
 */
package com.ibm.contest.runtime;

import com.ibm.contest.config.StateHolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class VerbosePrinter {
	public static final int INFORMATORY=0;
	public static final int WARNING=1;
	public static final int USER_ERROR=2;
	public static final int SYSTEM_ERROR=3;
	public static final int CONTEST_ERROR=4;

	public static final String VERBOSE_PROP="contest.verbose";
	public static final String PROP_ERROR_ONLY="1";
	public static final String PROP_SILENT="0";

	private static final String LOGS_DIRNAME = "logs";

	/**
	 * Set only in the static initializer. Informatory console output also requires
	 * printAnythingToConsole, as the assertion there checks.
	 */
	private static boolean printInformatoryToConsole;
	private static boolean printAnythingToConsole;

	/* a deferred file writer.
	 * Buffers any message until canStartPrinting() is called.
	 */
	private static class DeferredFileWriter {

		PrintWriter writer=null;
		List<Msg> msgsBufferBeforeFileCreation=new LinkedList<Msg>();

		private static interface Msg {
			public void print(PrintWriter writer);
		}

		private static class StringMsg implements Msg {
			final String s;
			StringMsg(String s) {this.s=s;}
			@Override
			public void print(PrintWriter writer) {
				writer.println(s);
			}
		}

		private static class ExceptionMsg implements Msg {
			final Throwable t;
			ExceptionMsg(Throwable t) {this.t=t;}
			@Override
			public void print(PrintWriter writer) {
				t.printStackTrace(writer);
			}
		}

		void print(final String s) {
			print(new StringMsg(s));
		}

		void print(final Throwable t) {
			print(new ExceptionMsg(t));
		}

		void print(final Msg msg) {
			// Until canStartPrinting has run, writer is null, so messages are kept in arrival
			// order for later replay.
			if (writer==null) msgsBufferBeforeFileCreation.add(msg);
			else msg.print(writer);
		}

		/**
		 * Only the first call opens a file; later calls find writer set and do nothing.
		 */
		void canStartPrinting() {
			if (writer==null) {
				// createFile may itself report errors through printStackTrace while writer is
				// still null, so those messages are queued and replayed too.
				writer=createFile();
				// writer is already set here, so this line goes straight to the file, ahead of the
				// replayed earlier messages.
				verbosePrint("log file created",INFORMATORY);
				printQueuedMessagesToFile();
			}
		}

		private void printQueuedMessagesToFile() {
			for (Msg msg : msgsBufferBeforeFileCreation) {
				msg.print(writer);
			}
		}
	}

	private final static DeferredFileWriter file=new DeferredFileWriter();
	
	final static private PrintWriter NULL_PRINT_WRITER=new PrintWriter(TraceWriter.NULL_WRITER);

	static {
		// A null value means all output, "1" means errors only, and "0" means silent. Any other
		// value acts like null and is reported as a usage error, which the file queue keeps
		// because file is initialized above this block.
		final String verboseProp=System.getProperty(VERBOSE_PROP);
		if (verboseProp==null) {
			printInformatoryToConsole=printAnythingToConsole=true;
		} else if (verboseProp.equals(PROP_ERROR_ONLY)) {
			printInformatoryToConsole=false;
			printAnythingToConsole=true;
		} else if (verboseProp.equals(PROP_SILENT)) {
			printInformatoryToConsole=printAnythingToConsole=false;
		} else {
			printInformatoryToConsole=printAnythingToConsole=true;
			verbosePrint("illegal value for "+VERBOSE_PROP+": "+verboseProp,USER_ERROR);
		}
		assert (!printInformatoryToConsole) || printAnythingToConsole;
	}

	public static void verbosePrint(String s, int severity) {
		PrintStream console=null;
		String prefix=null;
		switch (severity) {
		case INFORMATORY:
			// Only informatory output can be suppressed here. Every other severity picks
			// System.err and is gated later by printAnythingToConsole alone.
			console=(printInformatoryToConsole?System.out:null);
			prefix=">>> ConTest: ";
			break;
		case WARNING:
			console=System.err;
			prefix="*** ConTest warning: ";
			break;
		case USER_ERROR:
			console=System.err;
			prefix="!!! ConTest usage error: ";
			break;
		case SYSTEM_ERROR:
			console=System.err;
			prefix="!!! ConTest: system error: ";
			break;
		case CONTEST_ERROR:
			console=System.err;
			prefix="!!! ConTest error (please report to ConTest team): ";
			break;
		default:
			// The message is not lost: after the internal error it is reprinted as informatory.
			verbosePrint("unknown verbose print severity",CONTEST_ERROR);
			verbosePrint(s,INFORMATORY);
			return;
		}
		printToFileAndConsole(prefix, s, console);
	}

	private static void printToFileAndConsole(String prefix, String s, PrintStream console) {
		prefix=prefix+s;
		file.print(prefix);
		if (printAnythingToConsole && console != null)  console.println(prefix);
	}

	/**
	 * The stack trace is queued as a separate message after the prefixed line. It reaches the
	 * console whenever output is not silent, whatever the severity.
	 */
	public static void printStackTrace(String s, Exception e, int severity) {
		verbosePrint(s, severity);
		file.print(e);
		if (printAnythingToConsole) e.printStackTrace(System.err);
	}

	public static void canStartPrintingToFile() {
		file.canStartPrinting();
	}

	private static PrintWriter createFile() {
		switch (StateHolder.getState()) {
		case WRITE_TASKS:
			return getLogFor("staticWriteTasks");
		case STATIC_INSTRUMENTATION:
			return getLogFor("staticInstrument");
		case TEST_CLASS_LOAD_INSTRUMENTATION:
		case TEST_STATICALLY_INSTRUMENTED_CLASSES:
			// Through TraceWriter, the file is named like test_<test id>.log and is replaced by a
			// new file at each test reset.
			return new TraceWriter.Builder(LOGS_DIRNAME).setFilenamePrefix("test").setFilenameSuffix("log").build();
		default:
			throw new AssertionError();
		}
	}

	/** A PrintWriter for the given name prefix.
	 * Returns NULL_PRINT_WRITER if not possible. 
	 */
	private static PrintWriter getLogFor(String prefix) {
		final File d=TraceWriter.getOrCreateContestInnerDirOrReturnNull(LOGS_DIRNAME);
		if (d==null) return NULL_PRINT_WRITER;
		else {
			// For example, the prefix staticInstrument yields staticInstrument.<current
			// millis>.log.
			final File logFile=new File(d,prefix+'.'+System.currentTimeMillis()+".log");
			try {
				return new PrintWriter(new FileWriter(logFile),true);
			} catch (IOException e) {
				printStackTrace("Failed to create log:", e, SYSTEM_ERROR);
				return NULL_PRINT_WRITER;
			}
		}
	}

	/**
	 * Writes only to the file, never to the console, and starts with a separator line.
	 */
	public static void log(String s,Throwable throwable) {
		file.print("==========================================");
		file.print(s);
		file.print(throwable);
	}

	public static void log(String s) {
		file.print("==========================================");
		file.print(s);
	}

	/**
	 * The assertions allow only INFO records with no throwable, and each record is printed as
	 * informatory.
	 */
	public static Logger asLogger() {
		return new Logger("com.ibm.contest",null) {
			@Override
			public void log(LogRecord r) {
				assert r.getLevel()==Level.INFO;
				assert r.getThrown()==null;
				verbosePrint(r.getMessage(),INFORMATORY);
			}
		};
	}
}

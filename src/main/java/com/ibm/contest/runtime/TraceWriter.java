package com.ibm.contest.runtime;

import com.ibm.contest.ListenerType;
import com.ibm.contest.config.StateHolder;
import com.ibm.contest.runtimecore.Manager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A PrintWriter that writes one file per test into a named subdirectory of the ConTest directory,
 * switching to a new file on each test reset. Outside the test runtime, or if the directory is
 * unavailable, all output is discarded.
 */
public class TraceWriter extends PrintWriter {
	public static final String CONTEST_OUTPUT_DIRNAME="com_ibm_contest";

	public static final String DEFAULT_FILE_SUFFIX="trace";
	private static final String DOTTED_DEFAULT_SUFFIX="."+DEFAULT_FILE_SUFFIX;

	/**
	 * The directory containing the trace files,
	 * or <code>null</code> if it is not available.
	 */
	public final File traceDir;
	
	private final String fileNamePrefix;
	private final String fileNameSuffix;
	private final int bufferSize;
	private final String traceHeaderOrNull;
	
	private final TraceResetListener resetListenerOrNull;

	/** The listener registerTestResetListener registered; makeNewFile removes it on failure. */
	private TestResetListener testResetListener;
	
	// A writer that discards everything; flush and close never throw.
	static final Writer NULL_WRITER = new Writer() {
		public void close() {
		}
		public void flush() {
		}
		public void write(char[] chars, int offset, int length) {
		}
	};
	
	private static List<TraceWriter> writers = Collections.synchronizedList(new LinkedList<TraceWriter>());
	
	static {
		// close all writers on shutdown
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				synchronized (writers) {
					for (TraceWriter writer : writers) {
						writer.close();
					}
				}
			}
		});
	}
	
	public static class Builder {
		private final String dirName;
		private String prefix;
		private String suffix=DEFAULT_FILE_SUFFIX;
		/**
		 * Defaults: 256-char buffer, autoflush on, no header, no reset listener; the file name
		 * prefix defaults to the directory name.
		 */
		private int bufferSize=256;
		private boolean autoFlush=true;
		private String traceHeaderOrNull=null;
		private TraceResetListener resetListenerOrNull=null;
		
		public Builder(String dirName) {
			throwIfNull(dirName);
			this.dirName=dirName;
			prefix=dirName;
		}
		
		private void throwIfNull(String s) {
			if (s==null) throw new IllegalArgumentException();
		}
		
		public Builder setFilenamePrefix(String pref) {
			throwIfNull(pref);
			prefix=pref;
			return this;
		}
		
		public Builder setFilenameSuffix(String suff) {
			throwIfNull(suff);
			suffix=suff;
			return this;
		}
		
		public Builder setBufferSize(int buffSize) {
			if (buffSize<=0) throw new IllegalArgumentException();
			bufferSize=buffSize;
			return this;
		}

		public Builder setAutoFlush(boolean aflush) {
			autoFlush=aflush;
			return this;
		}
		
		public Builder setTraceHeader(String header) {
			traceHeaderOrNull=header;
			return this;
		}
		
		public Builder setTraceResetListener(TraceResetListener resetListener) {
			resetListenerOrNull=resetListener;
			return this;
		}
		
		public TraceWriter build() {
			return new TraceWriter(dirName,prefix,suffix,bufferSize,autoFlush,traceHeaderOrNull,resetListenerOrNull);
		}
	}
	
	/** A listener for a reset trace event.
	 * 
	 * Registered listeners will be notified *before* closing (and resetting)
	 * the current trace of the concerning TraceWriter.
	 * 
	 */
	public interface TraceResetListener {
		void beforeTraceReset();	
	}
	
	private TraceWriter(final String dirName,final String fileNamePrefix, final String fileNameSuffix,
						int bufferSize,boolean autoFlush,String traceHeaderOrNull,TraceResetListener resetListenerOrNull) {
		// Starts out discarding output; makeNewFile replaces the underlying writer only when a
		// trace directory exists.
		super(NULL_WRITER,autoFlush);
		if (StateHolder.isTestRuntime()) {
			traceDir=getOrCreateContestInnerDirOrReturnNull(dirName);
			if (traceDir!=null) {
				this.bufferSize=bufferSize;
				// For example, prefix "logs" and suffix "trace" give files named "logs_<test
				// id>.trace".
				this.fileNamePrefix=fileNamePrefix+'_';
				this.fileNameSuffix='.'+fileNameSuffix;
				this.traceHeaderOrNull=traceHeaderOrNull;
				this.resetListenerOrNull=resetListenerOrNull;
				registerTestResetListener();
				makeNewFile();
			} else {
				// Makes checkError() report true, while prints are still silently discarded.
				setError();
				this.bufferSize=-1;
				this.fileNamePrefix=null;
				this.fileNameSuffix=null;
				this.traceHeaderOrNull=null;
				this.resetListenerOrNull=null;
			}
			// Registered so the shutdown hook closes it; this happens only in the test runtime.
			writers.add(this);
		} else {
			this.bufferSize=-1;
			this.fileNamePrefix=null;
			this.fileNameSuffix=null;
			traceDir=null;
			this.traceHeaderOrNull=null;
			this.resetListenerOrNull=resetListenerOrNull;
		}
	}

	private void registerTestResetListener() {
		testResetListener = new TestResetListener() {
			@Override
			public void testResetEvent() {
				// Order matters: the listener sees the old trace before it is closed, and close
				// flushes it to disk. close clears the underlying writer, and makeNewFile assigns
				// a fresh one so this writer stays usable. The lock is the one that prints take.
				synchronized (TraceWriter.this.lock) {
					if (resetListenerOrNull!=null)
						resetListenerOrNull.beforeTraceReset();
					TraceWriter.this.close(); // this flushes to disk
					makeNewFile();
				}
			}
		};
		// Not deferred, so the files roll over at each reset, also in a test where begin-at is not met.
		Manager.addListener(testResetListener,ListenerType.TEST_RESET,false);
	}
	
	private void makeNewFile() {
		assert traceDir!=null;
		// The name includes the current test id, so each reset opens a separate file.
		final File f=new File(traceDir,fileNamePrefix+TestID.getTestId()+fileNameSuffix);
		try {
			// bufferSize is always positive here, because Builder rejects values of zero or less.
			out=new BufferedWriter(new FileWriter(f),bufferSize);
			writeTraceHeader();
		} catch (IOException e) {
			VerbosePrinter.printStackTrace("IO problem: ",e,VerbosePrinter.SYSTEM_ERROR);
			// After a failure, further output is discarded and checkError() reports true.
			out=NULL_WRITER;
			setError();
			Manager.removeListener(testResetListener, ListenerType.TEST_RESET);
		}
	}

	private void writeTraceHeader() {
		if (traceHeaderOrNull!=null) {
			println(traceHeaderOrNull);
		}
	}

	public static File getOrCreateContestDirOrReturnNull() {
		try {
			return StateHolder.getProperties_mayInitialize().getContestDirectory();
		} catch (IOException e) {
			VerbosePrinter.printStackTrace("IO problem:", e,VerbosePrinter.SYSTEM_ERROR);
			return null;
		}
	}
	/** Returns a <code>File</code> representing the given inner
	 * directory name; creates it if it does not exist.
	 * Returns <code>null</code> on error.
	 */
	public static File getOrCreateContestInnerDirOrReturnNull(String dirName) {
		final File contestDir = getOrCreateContestDirOrReturnNull();
		if (contestDir==null) return null;
		else {
			final File f=new File(contestDir,dirName);
			final boolean mkdir=f.mkdir();
			// mkdir returns false when the directory already exists, so isDirectory accepts that
			// case. Only a plain file with that name, or some other failure, gives null.
			if (!(mkdir || f.isDirectory())) {
				final String comment=f.exists()?"already exists as file":"unknown reason";
				VerbosePrinter.verbosePrint("could not create "+f+", "+comment,VerbosePrinter.USER_ERROR);
				return null;
			}
			else return f;
		}
	}
	/** Returns a <code>File</code> representing the given inner
	 * directory name, returns <code>null</code> if it does
	 * not exist.
	 */
	public static File getContestInnerDirOrNull(String dirName) {
		final File contestDir = getOrCreateContestDirOrReturnNull();
		if (contestDir==null) return null;
		else {
			final File f=new File(contestDir,dirName);
			if (!f.isDirectory())
				return null;
			else return f;
		}
	}
	
	public final static FileFilter TRACE_FILE_FILTER=new FileFilter() {
		@Override
		public boolean accept(File file) {
			// Matches only the default ".trace" suffix; files built with another suffix, such as
			// ".log", are not accepted.
			return file.getName().endsWith(DOTTED_DEFAULT_SUFFIX);
		}
	};
}

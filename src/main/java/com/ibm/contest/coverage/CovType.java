/*
 * Base for one coverage kind, identified by a name that also names its inner trace directory, and
 * by a boolean property that switches it on. At run time registerAndStartIfNeeded builds a
 * CovTracer from the subclass's buffer policy and a header of field names, writes the attributes
 * file, and lets the subclass hook its listener. At instrumentation time
 * getInstrumentationHandlerOrNull makes the tasks subdirectory and a TypeHandler for it. Both
 * paths write the attributes file only when none exists.
 */
package com.ibm.contest.coverage;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.instrumentation.taskwriting.ActionHandler;
import com.ibm.contest.instrumentation.taskwriting.TypeHandler;
import com.ibm.contest.runtime.TraceWriter;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public abstract class CovType {
	public static final String TASKS_DIRNAME = "tasks";
	private static final String ATTRIBUTES_FILE_NAME = "attributes.txt";
	private final String name;
	private final boolean needsSynch;
	private final boolean identitySemantics;
	private final int initialCapacity;
	private final String propName;
	private final Collection<Field> fields;
	
	/**
	 * needsSynch, identitySemantics and initialCapacity pass straight to each CovTracer; fields
	 * drive both the trace header and the attributes file.
	 */
	CovType(String name, Collection<Field> fields, String propName, boolean needsSynch, boolean identitySemantics, int initialCapacity) {
		this.name = name;
		this.fields = fields;
		this.propName = propName;
		this.needsSynch = needsSynch;
		this.identitySemantics = identitySemantics;
		this.initialCapacity = initialCapacity;
	}

	/**
	 * @return the inner directory used for this CovType's data,
	 * 		   or <code>null</code> if failure occurs.
	 */
	File createOrGetDirReturnNullIfFailed() {
		return TraceWriter.getOrCreateContestInnerDirOrReturnNull(name);
	}

	public void registerAndStartIfNeeded(ContestPropertiesHolder holder,
			CovBufferPolicy recommendedPolicy, MainUsageReportParams params) {
		// The property defaults to false, so coverage stays off unless it is set.
		if (holder.getBooleanProperty(propName, false)) {
			VerbosePrinter.verbosePrint(name + " coverage", VerbosePrinter.INFORMATORY);
			CovTracer tracer = getTracer(recommendedPolicy);
			// If the writer already reports an error, no attributes file is written and no
			// listener is hooked, so no events reach this tracer.
			if (tracer.writer.checkError())
				return;
			writeAttributesFile();
			registerEventListener(tracer, params);
		} else {
			VerbosePrinter.verbosePrint(name + " coverage is off", VerbosePrinter.INFORMATORY);
		}
	}

	private CovTracer getTracer(CovBufferPolicy recommendedPolicy) {
		CovBufferPolicy policy = getBufferPolicy(recommendedPolicy);
		return new CovTracer(name, policy, needsSynch, identitySemantics, initialCapacity, getTraceHeader());
	}

	/**
	 * Joins field names with commas: fields a and b give <traceHeader=a,b>. There must be at least
	 * one field. The assert checks this, and with assertions off an empty collection makes next
	 * throw NoSuchElementException.
	 */
	private String getTraceHeader() {
		StringBuilder builder = new StringBuilder();
		builder.append("<traceHeader=");
		Iterator<Field> fieldsIter = this.fields.iterator();
		assert fieldsIter.hasNext();
		for (;;) {
			builder.append(fieldsIter.next().getName());
			if (fieldsIter.hasNext()) {
				builder.append(',');
			} else {
				break;
			}
		}
		builder.append('>');
		return builder.toString();
	}

	abstract CovBufferPolicy getBufferPolicy(CovBufferPolicy recommended);

	abstract void registerEventListener(CovTracer tracer, MainUsageReportParams params);

	/**
	 * Write the attributes description file, if its not already written.
	 */
	private void writeAttributesFile() {
		File dir = TraceWriter.getOrCreateContestInnerDirOrReturnNull(name);
		if (dir == null)
			return;
		File maybeAlreadyExisting = new File(dir, ATTRIBUTES_FILE_NAME);
		// An existing regular file is kept as it is; a directory or other non-file under that name
		// throws IllegalStateException rather than being overwritten.
		if (maybeAlreadyExisting.isFile())
			VerbosePrinter.verbosePrint("attributes description file was detected", VerbosePrinter.INFORMATORY);
		else if (maybeAlreadyExisting.exists())
			throw new IllegalStateException(maybeAlreadyExisting.toString() + " exists but is not a file");
		else
			writeNewAttributesFile(maybeAlreadyExisting);
	}

	private void writeNewAttributesFile(File file) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			try {
				writeAttributesTo(writer);
			} finally {
				// Closing in finally releases the file even when a field write fails; the
				// IOException still reaches the catch below and is only logged.
				writer.close();
			}
			VerbosePrinter.verbosePrint("attributes description file was created", VerbosePrinter.INFORMATORY);
		} catch (IOException e) {
			VerbosePrinter.verbosePrint("failed to create attribute description file: " + e, VerbosePrinter.SYSTEM_ERROR);
		}
	}

	private void writeAttributesTo(BufferedWriter writer) throws IOException {
		// Each field writes three lines: its name, i or s for integer or string, and x or i for
		// excluded or included in focus by default.
		for (Field field : fields)
			field.writeToAttributesFile(writer);
	}
	
	/**
	 * @return a new {@link TypeHandler} writing tasks into the tasks directory of this type,
	 * 		   or <code>null</code> if coverage is off or a failure occurs.
	 */
	public TypeHandler getInstrumentationHandlerOrNull(
			ContestPropertiesHolder holder, ActionHandler handler) {
		// Once the shared handler has flagged an IO failure, this type gets no handler.
		if (handler.didIoExceptionOccur())	// coverage always already failed?
			return null;
		if (holder.getBooleanProperty(propName, false)) {
			File dir = TraceWriter.getOrCreateContestInnerDirOrReturnNull(name);
			if (dir == null) {	// tool dir creation failed?
				// Flags the failure on the shared handler, so later calls return at the check
				// above.
				handler.flagIoExceptionOccurred();
				return null;
			}
			File tasksSubDir = new File(dir, TASKS_DIRNAME);
			try {
				FileUtilities.mkdirIfNotExisting(tasksSubDir);
			} catch (IOException e) {
				handler.reportFailure(e);
				return null;
			}
			VerbosePrinter.verbosePrint("Writing " + name + " coverage tasks", VerbosePrinter.INFORMATORY);
			writeAttributesFile();
			return new TypeHandler(tasksSubDir, handler);
		} else {
			VerbosePrinter.verbosePrint("Not writing " + name + " coverage tasks", VerbosePrinter.INFORMATORY);
			return null;
		}
	}

	/**
	 * @return the inner directory containing tasks of this type, or
	 *         <code>null</code> if such directory does not exist.
	 */
	public File getDirOrNull() {
		return TraceWriter.getContestInnerDirOrNull(name);
	}
}

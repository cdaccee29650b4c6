package com.ibm.contest.runtimecore;

import com.ibm.contest.ListenerType;
import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestProperties.HowManySharedVars;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.config.StateHolder;
import com.ibm.contest.coverage.SharedVarsCov;
import com.ibm.contest.runtime.TestResetListener;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.shared.MutableBool;
import com.ibm.contest.shared.PropertiesWriter;
import com.ibm.contest.utils.QuickRandom;
import com.ibm.contest.utils.WeakIdentityHashMap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * Shared-variable mode. With sharedVarNoise, noise is made only at accesses of the variables
 * listed in sharedVars.txt in the output directory: all of them, or with shared=one a single one
 * picked at random. With collectShared, each variable that a second thread accesses on the same
 * object (or, for a static field, at all) is added to that file, in the "pkg.Class.field" format
 * of onlyVariablesIn. With sharedVarCoverage, each variable found shared is also written to the
 * shared-variable coverage trace. Each test (see Manager.testReset) finds them anew.
 */
public final class SharedVarsHandler implements TestResetListener {

	private static final String FILE_NAME = "sharedVars.txt";

	/** Whether noise is restricted to the shared variables. */
	final boolean sharedVarNoise;

	/** The variables that get noise; null when every variable does. */
	private final Set<String> noiseVars;

	/** Guarded by this: the variables that sharedVars.txt holds. */
	private final Set<String> fileVars;

	private final boolean collecting;

	/** Appends to sharedVars.txt; null unless collectShared. */
	private final PrintWriter fileWriterOrNull;

	private final PrintWriter coverageWriterOrNull;

	/** Guarded by this: per receiver (null for static fields), the first thread per variable. */
	private final WeakIdentityHashMap<Object, Map<String, Thread>> firstAccessors =
			new WeakIdentityHashMap<Object, Map<String, Thread>>(64);

	/** Guarded by this: the variables found shared in this test. */
	private final Set<String> found = new HashSet<String>();

	private SharedVarsHandler(Set<String> noiseVars, Set<String> fileVars, boolean collecting,
	                          PrintWriter fileWriterOrNull, PrintWriter coverageWriterOrNull) {
		this.sharedVarNoise = noiseVars != null;
		this.noiseVars = noiseVars;
		this.fileVars = new HashSet<String>(fileVars);
		this.collecting = collecting;
		this.fileWriterOrNull = fileWriterOrNull;
		this.coverageWriterOrNull = coverageWriterOrNull;
	}

	/**
	 * Returns null when neither shared-variable noise, collection nor coverage is on. Sets
	 * mustPayAttentionToThreadEvents when noise is to be made at synchronization events too: with
	 * normal noise, and in shared-variable mode only if nonVarNoise is set.
	 *
	 * @param unused its only caller passes false; nothing depends on it
	 */
	public static SharedVarsHandler initialize(ContestPropertiesHolder props, boolean normalNoise,
	                                           MutableBool mustPayAttentionToThreadEvents, boolean unused,
	                                           MainUsageReportParams params) {
		boolean noise = props.getBooleanProperty(ContestProperties.P_SHARED_VAR_NOISE, false);
		boolean collect = props.getBooleanProperty(ContestProperties.P_COLLECT_SHARED_VARS, false);
		PrintWriter coverage = new SharedVarsCov().getWriterIfSpecifiedOrNull(props, params);
		mustPayAttentionToThreadEvents.set(normalNoise
				&& (!noise || props.getBooleanProperty(ContestProperties.P_NON_VAR_NOISE, false)));
		params.setBooleanParam("sharedVars", noise || collect);
		if (!noise && !collect && coverage == null) {
			return null;
		}
		Set<String> fileVars = new TreeSet<String>();
		PrintWriter fileWriter = null;
		// The file belongs to the test runtime; the static phases only record the listener types.
		if (StateHolder.isTestRuntime()) {
			File file = new File(props.getContestDirectory(), FILE_NAME);
			try {
				if (file.isFile()) {
					FileUtilities.readFile(file, fileVars);
				}
				if (collect) {
					fileWriter = new PrintWriter(new FileWriter(file, true), true);
				}
			} catch (IOException e) {
				VerbosePrinter.printStackTrace("problem with the shared variables file " + file + ":", e, VerbosePrinter.SYSTEM_ERROR);
			}
		}
		Set<String> noiseVars = null;
		if (noise && fileVars.isEmpty()) {
			VerbosePrinter.verbosePrint("no shared variables known, noise at all variables", VerbosePrinter.WARNING);
		} else if (noise) {
			noiseVars = fileVars;
			if (props.getEnumProperty(ContestProperties.P_HOW_MANY_SHARED_VARS, HowManySharedVars.class,
					ContestProperties.DEFAULT_HOW_MANY_SHARED_VARS) == HowManySharedVars.one) {
				List<String> vars = new ArrayList<String>(fileVars);
				noiseVars = Collections.singleton(
						vars.get(QuickRandom.newInstance(QuickRandom.DEFAULT_FREQUENCY).nextInt(vars.size())));
			}
			VerbosePrinter.verbosePrint("shared-variable noise at " + noiseVars, VerbosePrinter.INFORMATORY);
		}
		SharedVarsHandler handler =
				new SharedVarsHandler(noiseVars, fileVars, collect || coverage != null, fileWriter, coverage);
		Registrar.addListener(handler, ListenerType.TEST_RESET, false);
		return handler;
	}

	/**
	 * Whether this access may get noise. When collecting, also records which thread accessed the
	 * variable.
	 */
	boolean checkVar(Object receiver, String varName) {
		if (collecting) {
			collect(receiver, varName);
		}
		return noiseVars == null || noiseVars.contains(varName);
	}

	private synchronized void collect(Object receiver, String varName) {
		Map<String, Thread> accessors = firstAccessors.get(receiver);
		if (accessors == null) {
			accessors = new HashMap<String, Thread>();
			firstAccessors.put(receiver, accessors);
		}
		Thread first = accessors.get(varName);
		if (first == null) {
			accessors.put(varName, Thread.currentThread());
		} else if (first != Thread.currentThread() && found.add(varName)) {
			if (coverageWriterOrNull != null) {
				coverageWriterOrNull.println(varName);
			}
			if (fileWriterOrNull != null && fileVars.add(varName)) {
				fileWriterOrNull.println(varName);
			}
		}
	}

	@Override
	public synchronized void testResetEvent() {
		firstAccessors.clear();
		found.clear();
	}

	public static void randomizeProperties(PropertiesWriter props, Random r) {
		props.setProperty(ContestProperties.P_SHARED_VAR_NOISE, r.nextBoolean());
		props.setStringProperty(ContestProperties.P_HOW_MANY_SHARED_VARS,
				(r.nextBoolean() ? HowManySharedVars.all : HowManySharedVars.one).name());
		props.setProperty(ContestProperties.P_NON_VAR_NOISE, r.nextBoolean());
	}
}

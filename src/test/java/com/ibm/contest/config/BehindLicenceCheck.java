package com.ibm.contest.config;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.runtimecore.Manager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Test code only: sets up, by reflection, the state that StateHolder holds once the licence check
 * has passed, then runs what StateHolder runs after the check. No licence is made or read.
 */
public final class BehindLicenceCheck {

	private BehindLicenceCheck() { }

	/** As after a passed check with an unlimited licence. */
	public static void start(State state, File propertiesFile) throws Exception {
		start(state, propertiesFile, false);
	}

	/**
	 * @param classLimit true for what a "classLimit" (trial) licence gives
	 */
	public static void start(State state, File propertiesFile, boolean classLimit) throws Exception {
		if (propertiesFile != null) {
			System.setProperty("contest.preferences", propertiesFile.getAbsolutePath());
		}
		set("state_", state);
		ContestPropertiesHolder props = new ContestPropertiesHolder();
		set("props", props);
		set("classNumLimit", classLimit ? newEnforcingLimit() : noLimit());
		if (state.isTestRuntime()) {
			long seed;
			try {
				seed = props.getPropsHolder().getLongProperty("seed");
			} catch (Exception e) {
				seed = System.currentTimeMillis();
			}
			set("randomSeed", seed);
			set("testNum", 1);
		}
		Registrar.initListeners(usageReportParams());
		if (state.isTestRuntime()) {
			Manager.fireDoneRegisteringListeners();
			StateHolder.doneInit();
		}
	}

	private static MainUsageReportParams usageReportParams() {
		return (MainUsageReportParams) get(StateHolder.class, "usageReportParams");
	}

	private static ClassNumLimit noLimit() {
		return (ClassNumLimit) get(ClassNumLimit.class, "noLimit");
	}

	private static ClassNumLimit newEnforcingLimit() throws Exception {
		Class<?> c = Class.forName(ClassNumLimit.class.getName() + "$EnforcingClassNumLimit");
		Constructor<?> ctor = c.getDeclaredConstructor();
		ctor.setAccessible(true);
		return (ClassNumLimit) ctor.newInstance();
	}

	private static void set(String name, Object value) {
		try {
			Field f = StateHolder.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object get(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

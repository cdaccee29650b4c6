package com.ibm.contest.runtimecore;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.config.StateHolder;
import com.ibm.contest.coverage.BlockCoverage;
import com.ibm.contest.coverage.CovBufferPolicy;
import com.ibm.contest.coverage.LocationPairsCoverage;
import com.ibm.contest.coverage.MethodCoverage;
import com.ibm.contest.runtimecore.udp.UdpNoiseState;

/**
 * Creates and registers the built-in listeners. It runs in the static phases, where Registrar only
 * records the types (which decides what is instrumented), and at test runtime, where the listeners
 * also go to Manager. The order is fixed: each QuickRandom takes its seed from the one created
 * before it, so another order would not replay a recorded run.
 */
public final class CoreRegistrar {

	private CoreRegistrar() {
	}

	public static void register(MainUsageReportParams params) {
		ContestPropertiesHolder props = StateHolder.getPropertiesAfterInit();
		params.setBooleanParam("random", props.isRandom);

		BeginAtChecker checker = BeginAtChecker.init(props, params);
		if (checker != null) {
			// Manager registers the checker itself, so the type is recorded here for the
			// instrumentor.
			Registrar.markMethodEntryActive();
		}
		// Manager's listener arrays exist only after this call, and Manager may not be touched in
		// a static phase.
		if (StateHolder.isTestRuntime()) {
			Manager.prepareToReigsterListeners(params, checker);
		}
		StateHolder.getClassNumLimit().register();

		NoiseConfig noiseConfig = NoiseConfig.init(props);
		params.setParam("noiseType", noiseConfig.noiseType.name());
		params.setParam("strength", Integer.toString(noiseConfig.strength));
		params.setParam("frequency", Integer.toString(noiseConfig.random.getFrequency()));
		HaltOneThread halt = props.getBooleanProperty(ContestProperties.P_HALT_ONE_THREAD, false)
				? new HaltOneThread(noiseConfig) : null;
		params.setBooleanParam("haltOne", halt != null);
		if (noiseConfig.noiseType.takesInterrupt()) {
			SleepNoise.initIfNeeded();
		}
		NoiseAndSharedVarsHandler.init(props, noiseConfig, halt, params);

		TimeoutTamperer.init(props, params);
		UdpNoiseState.setInitialState(props);
		OrangeBoxImpl.init(props);
		LocksInfoImpl.init(props, params);
		LockHistory.init(props, params);
		LockDisciplineTracer.init(props);

		CovBufferPolicy policy = CovBufferPolicy.init(props);
		new MethodCoverage().registerAndStartIfNeeded(props, policy, params);
		new BlockCoverage().registerAndStartIfNeeded(props, policy, params);
		new LocationPairsCoverage().registerAndStartIfNeeded(props, policy, params);
	}
}

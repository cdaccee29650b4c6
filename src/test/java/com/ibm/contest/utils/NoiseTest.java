package com.ibm.contest.utils;

import com.ibm.contest.runtimecore.JobProgram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoiseTest {

	@TempDir
	File dir;

	@Test
	void noiseIsMadeAtEveryAccessAndSynchronisationEventAndCounted() throws Exception {
		System.setProperty("com.ibm.contest.countNoise", "");
		// strength 0, the least there is, also paces the wait-noise waker
		JobProgram program = new JobProgram(dir, "noiseFrequency=1000", "noiseType=mixed", "strength=0");
		assertEquals(0, Noise.noiseCount.get());
		assertEquals("counter 6", program.run().trim());
		// each of the 6 steps has at least 2 monitor enters and exits and 4 field accesses,
		// with noise before and after each
		assertTrue(Noise.noiseCount.get() >= 6 * 2 * (4 + 4), "noise made " + Noise.noiseCount.get());
		// every kind of noise that mixed picks ran without failing
		String log = Files.readString(new File(program.contestDir, "logs").listFiles()[0].toPath());
		assertFalse(log.contains("Exception from a listener"), log);
	}
}

/*
 * Runs LicenseFileGenerator.main, which writes license.dat into the directory named by user.dir,
 * and checks the file from two sides. Read with CcrtKey, it yields an expiration and the
 * enablement text "No limitation". Checking its expiry with ContestKey throws LimitationException.
 */
package com.ibm.contest.shared.applicationLimitation.licenseFileGenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.applicationLimitation.impl.ApplicationLimitation;
import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileContents;
import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileReader;
import com.ibm.contest.shared.applicationLimitation.impl.security.Keys;

/** Runs in a JVM of its own: it points user.dir, where main writes, at a temporary directory. */
class LicenseFileGeneratorTest {

	@TempDir
	Path dir;

	/**
	 * Points user.dir at this test's temporary directory on every call, so each test writes and
	 * reads its own file.
	 */
	private File generate() {
		System.setProperty("user.dir", dir.toString());
		LicenseFileGenerator.main(new String[0]);
		return dir.resolve("license.dat").toFile();
	}

	@Test
	void mainWritesAFileThatReadsBackWithItsKey() throws Exception {
		LicenseFileContents contents = new LicenseFileReader(Keys.CcrtKey).readLicenseFile(generate());
		assertEquals(new GregorianCalendar(2013, 0, 1).getTime(), contents.getExpiration());
		assertEquals("No limitation", contents.getFunctionalityEnablement());
	}

	@Test
	void itsFileIsNoLicenceForTheToolsOwnKey() {
		File file = generate();
		assertTrue(file.isFile());
		// The file is confirmed to exist first, so the exception comes from the key and not from a
		// missing file.
		assertThrows(LimitationException.class, () -> new ApplicationLimitation(file, Keys.ContestKey).checkExpiry());
	}
}

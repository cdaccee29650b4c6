/*
 * Loads the license file, prints its expiry date, rejects an expired license, and turns the
 * license's functionality setting into a flag that says whether the class-count limit applies.
 * initializeAndCheckExpiry finds the file with getLicenseFile, checks it, and stores the resulting
 * object in the shared static instance field. A LimitationException from the license library is
 * rethrown as a RuntimeException.
 */
package com.ibm.contest.config;

import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.applicationLimitation.IApplicationLimitation;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.applicationLimitation.impl.ApplicationLimitation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LimitedVersion {
	
	private static final String DEFAULT_LICENSE_FILE_NAME = "contestLicense.dat";

	/**
	 * Reports the expiry before checking it, so the date is printed even when the license has
	 * expired. Each call builds a new object and replaces the previous instance.
	 */
	static LimitedVersion initializeAndCheckExpiry(ContestPropertiesHolder props) {
		File licenseFile = getLicenseFile(props);
		ApplicationLimitation appLimit = new ApplicationLimitation(licenseFile, 1);
		try {
			reportExpiryToUser(appLimit);
			if (appLimit.checkExpiry() == IApplicationLimitation.ExpirationStatus.EXPIRED) {
				throw new RuntimeException("License expired. Please ask the development team for a new license.");
			}
			String functionality = appLimit.getFunctionalityEnablement();
			instance = new LimitedVersion(functionality);
		} catch (LimitationException e) {
			throw new RuntimeException(e);
		}
		return instance;
	}

	private static void reportExpiryToUser(ApplicationLimitation appLimit)
			throws LimitationException {
		Date expirationDateOrNull = appLimit.getExpirationDateOrNull();
		String msg;
		// A null expiration date means the license has no end date.
		if (expirationDateOrNull == null) {
			msg = "unlimited date";
		} else {
			//for example: 25 Sep 2009
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
			msg = "version expires at " + sdf.format(expirationDateOrNull);
		}
		VerbosePrinter.verbosePrint(msg, 0);
	}

	private static File getLicenseFile(ContestPropertiesHolder props) {
		// An empty or absent "licensePath" property falls back to the default file name under
		// props.parentDir.
		String externalPath = props.getStringProperty("licensePath", "");
		final File licenseFile;
		if (! externalPath.equals("")) {
			licenseFile = new File(externalPath);
		} else {
			licenseFile = new File(props.parentDir, DEFAULT_LICENSE_FILE_NAME);
		}
		// isFile is false both for a missing path and for a directory, and either case stops
		// startup here.
		if (! licenseFile.isFile()) {
			throw new RuntimeException("license file not found [" + licenseFile +
					']');
		}
		return licenseFile;
	}
	
	private final boolean classNumLimitActive;
	/**
	 * Volatile so that a value written by initializeAndCheckExpiry is seen by other threads
	 * reading it within the package.
	 */
	static volatile LimitedVersion instance;

	/**
	 * Only two values are accepted. Any other value throws IllegalArgumentException, which the
	 * LimitationException handler does not catch, so it reaches the caller of
	 * initializeAndCheckExpiry.
	 */
	private LimitedVersion(String functionality) {
		
		if (functionality.equals("No limitation")) {
			classNumLimitActive = false;
		} else if (functionality.equals("classLimit")) {
			classNumLimitActive = true;
			VerbosePrinter.verbosePrint("trial version, activating ConTest on " +
					"at most 10 classes", 0);
		} else {
			throw new IllegalArgumentException("surprising functionality enablement value: " + functionality);
		}
	}
	
	boolean classNumLimitInForce() {
		return classNumLimitActive;
	}
	
}

/*
 * Answers license questions (expiry status, expiration date and the enablement string) by reading
 * and decoding the whole license file again through LicenseFileReader on every call. Nothing is
 * cached, so a change to the file shows on the next call. Each method turns a null result (a file
 * that failed decryption or parsing), an IOException or any unchecked exception into
 * LimitationException, so callers handle one checked failure type.
 */
package com.ibm.contest.shared.applicationLimitation.impl;

import com.ibm.contest.shared.applicationLimitation.IApplicationLimitation;
import com.ibm.contest.shared.applicationLimitation.LimitationException;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Application limitation.<br>
 * An application can be checked to see its functionality enablement, even
 * after it expires (for internal use).
 */
public class ApplicationLimitation implements IApplicationLimitation{
	
	
	private LicenseFileReader licenseFileReader;
	private File licenseFile = null;

	
	/**
	 * Creates an instance of Application Limitation.
	 * @param licenseFile license file (must not be null)
	 * @param keyLength key length used for decrypting the license file
	 * @throws InvalidParameterException iff licenseFile == null
	 */
	public ApplicationLimitation(
			File licenseFile,
			int keyLength) {
		// The check runs before anything is stored, so a built instance always has a file.
		if(licenseFile == null){
			throw new InvalidParameterException();
		}
		
		this.licenseFile = licenseFile;
		licenseFileReader = new LicenseFileReader(keyLength);
	}
	
	
	@Override
	public ExpirationStatus checkExpiry() throws LimitationException {
		LicenseFileContents licenseFileContents;
		try {
			licenseFileContents = this.licenseFileReader.readLicenseFile(licenseFile);
			if(licenseFileContents == null){
				throw new LimitationException();
			}

			// A license with no expiration date never expires.
			if(licenseFileContents.getExpiration() == null){
				return ExpirationStatus.NOT_EXPIRED;
			}
			Calendar now = new GregorianCalendar();
			Calendar expiration = new GregorianCalendar();
			expiration.setTime(licenseFileContents.getExpiration());
			
			// The comparison is to the millisecond against the current clock; at the exact
			// expiration instant after() is false, so the license still counts as not expired.
			if(now.after(expiration)){
				return ExpirationStatus.EXPIRED;
			}
			return ExpirationStatus.NOT_EXPIRED;
			
		} catch (IOException e) {
			throw new LimitationException(e);
		}
		catch (RuntimeException e){
			throw new LimitationException(e);
		}
	}

	@Override
	public Date getExpirationDateOrNull() throws LimitationException {
		LicenseFileContents licenseFileContents;
		try {
			licenseFileContents = this.licenseFileReader.readLicenseFile(licenseFile);
			if(licenseFileContents == null){
				throw new LimitationException();
			}

			// Null here means the license has no expiration, unlike a null from the reader, which
			// throws instead.
			return licenseFileContents.getExpiration();
			
		} catch (IOException e) {
			throw new LimitationException(e);
		}
		catch (RuntimeException e){
			throw new LimitationException(e);
		}
	}

	@Override
	public String getFunctionalityEnablement() throws LimitationException {
		LicenseFileContents licenseFileContents;
		try {
			licenseFileContents = this.licenseFileReader.readLicenseFile(licenseFile);
			if(licenseFileContents == null){
				throw new LimitationException();
			}
			return licenseFileContents.getFunctionalityEnablement();
		
		} catch (IOException e) {
			throw new LimitationException(e);
		}
		catch (RuntimeException e){
			throw new LimitationException(e);
		}
	}
}

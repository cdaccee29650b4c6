package com.ibm.contest.shared.applicationLimitation;

import java.util.Date;

/**
 * Application limitation.<br>
 * An application can be checked to see its functionality enablement, even
 * after it expires (for internal use).
 */
public interface IApplicationLimitation {

	
	public static final String NO_LIMIT = "No limitation";
	/**
	 * The implementation reports NOT_EXPIRED when the license has no expiration date.
	 */
	public static enum ExpirationStatus{
		NOT_EXPIRED, EXPIRED
	}
	
	/**
	 * Reads functionality enablement from a local file.<br>
	 * @return functionality enablement from license file.<br>
	 * @throws LimitationException iff an exception occurs during reading of file
	 */
	String getFunctionalityEnablement() throws LimitationException;
	
	/**
	 * Checks if application is within expiration time.
	 * @return expiration status of the application.
	 * @throws LimitationException iff an exception occurs during reading of file.
	 */
	ExpirationStatus checkExpiry() throws LimitationException;

	/**
	 * Reads expiration date from local file.
	 * @return expiration date, or null iff application never expires.
	 * @throws LimitationException iff an exception occurs during reading of file.
	 */
	Date getExpirationDateOrNull() throws LimitationException;
}

package com.ibm.contest.shared.applicationLimitation.impl;

import java.security.InvalidParameterException;
import java.util.Date;

/**
 * Data read from a license file (as permitted by given key).
 */
public class LicenseFileContents {
	private final Date expiration;
	private final String functionalityEnablement;
	
	
	public LicenseFileContents(Date expiration, String functionalityEnablement) {
		// The parser yields null for a zero character count, so such a file ends here with an
		// exception instead of a null result.
		if(functionalityEnablement == null){
			throw new InvalidParameterException();
		}
		if(expiration == null){
			this.expiration = null;
		}
		else{
			// Date is mutable, so it is copied on the way in and on the way out.
			this.expiration = new Date(expiration.getTime());
		}
		this.functionalityEnablement = functionalityEnablement;
	}

	/**
	 * @return could return null if expiration not defined 
	 */
	public Date getExpiration() {
		if(expiration == null){
			return null;
		}
		return new Date(this.expiration.getTime());
	}

	public String getFunctionalityEnablement() {
		return functionalityEnablement;
	}
}

/*
 * Builds the SharedException for each way reading or parsing a CSV coverage report can fail. Each
 * message starts with a code from FSP0 to FSP4 and names the file and the offending line or field
 * where it has them. Callers get the one shared instance through getInstance and throw what it
 * returns.
 */
package com.ibm.contest.shared.java5.focusutils;

import java.io.IOException;

public class ParseExceptionFactory {

	    public SharedException buildMissingFieldInHeader(String fieldName, String fileName) {
		return new SharedException("FSP0 Missing required field in CSV Report File header.  The field " + fieldName + " is missing from file " + fileName + ".");
	    }
	    
	    public SharedException buildCountNotValid(String fileName, String line) {
		return new SharedException("FSP1 Count not valid.  The count in line {" + line + "} of file " + fileName + " is invalid.");    
	    }
	    
	    public SharedException buildWrongNumTokensInLine(int numExpected, int numActual, String fileName, String line) {
		return new SharedException("FSP2 Wrong number of columns in line.  The header shows " + numExpected + " columns but line had " + numActual + ".  Line: {" + line + "}.  File: " + fileName + "."); 
	    }
	    
	    /**
	     * Wraps the IOException as the cause, so its stack trace is kept.
	     */
	    public SharedException buildIoException(IOException exc) {
		return new SharedException("FSP3 IOException encountered.", exc);
	    }
	    
	    public SharedException buildNumberFormatException(NumberFormatException exc) {
		return new SharedException("FSP4 NumberFormatException encountered.", exc);
	    }
	    
	    public static ParseExceptionFactory getInstance() {
		return SingletonContainer.s_singleton;
	    }
	    

	    private ParseExceptionFactory() { }
	    
	    /**
	     * The holder class is loaded, creating the instance, only on the first getInstance call.
	     */
	    private static class SingletonContainer {
		private static final ParseExceptionFactory s_singleton = new ParseExceptionFactory();
	    }
	    
}

/*
 * Checked exception thrown by the coverage report parser and analyzer, with an optional message
 * and cause.
 */
package com.ibm.contest.shared.java5.focusutils;

public class SharedException extends Exception {
    

	private static final long serialVersionUID = 458401728058909423L;

	public SharedException() { }
    
    public SharedException(String e) {
	super(e);
    }

    public SharedException(String e, Throwable t) {
	super(e,t);
    }
    
    public SharedException(Throwable t) {
	super(t);
    }
}

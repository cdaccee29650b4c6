package com.ibm.contest.shared.applicationLimitation;

/**
 * Signals some pathological situation that is not supposed to occur,
 * and therefore you can generally not hope to recover from.
 */
public class LimitationException extends Exception{

	/**
	 * Carries no message, so callers only see the type or a wrapped cause.
	 */
	public LimitationException(){
		super();
	}
	public LimitationException(Throwable cause){
		super(cause);
	}
}

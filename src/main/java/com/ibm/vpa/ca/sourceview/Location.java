/*
 * Holds a start and end line pair; isValid treats -1 in either as unset, and toString adds one to
 * each, so stored values print one-based.
 */
package com.ibm.vpa.ca.sourceview;

public class Location {
	
	/**
	 * Leaves both lines at 0, which isValid accepts.
	 */
	public Location (){
		
	}
	
	public Location (int startLine, int endLine){
		this.startLine = startLine;
		this.endLine  = endLine;
	}
	
	/**
	 * Returns this so the call can be chained.
	 */
	public Location setLocation(int startLine, int endLine){
		this.startLine =  startLine;
		this.endLine = endLine;
		return this;
	}

	public boolean isValid(){
		return !(startLine == -1 || endLine == -1);
	}

	public int getStartLine (){
		return startLine;
	}
	
	public int getEndLine (){
		return endLine;
	}

	public void setStartPos (int startLine){
		this.startLine = startLine;
	}
	
	public void setEndPos (int endLine){
		this.endLine = endLine;
	}
	
	@Override 
	public String toString (){
		return  "Start Line="+(startLine+1)+" End Line="+(endLine+1)+System.getProperty("line.separator");
	}
	
	private int startLine;
	private int endLine;
}

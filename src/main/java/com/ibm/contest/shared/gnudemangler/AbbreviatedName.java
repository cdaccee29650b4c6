/*
 * Wraps one name that later parts of a mangled string can refer back to. Equality and hash code go
 * by the name text and the exact class.
 */
package com.ibm.contest.shared.gnudemangler;

class AbbreviatedName
{
	private final String name;

	AbbreviatedName(String name_) {name = name_;}

	String getName() throws DemanglingException {return name;}
	
	@Override @edu.umd.cs.findbugs.annotations.SuppressWarnings(
			"EQ_GETCLASS_AND_CLASS_CONSTANT")
	public boolean equals(Object _that) {
		if (_that == null) return false;
		// Uses an exact class match rather than instanceof, so a subclass instance never equals a
		// plain AbbreviatedName with the same text.
		if (_that.getClass() != getClass()) return false;
		return ((AbbreviatedName) _that).name.equals(name);
	}
	@Override public int hashCode() {return name.hashCode();}
	@Override public String toString() {return name;}
}

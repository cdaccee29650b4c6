/*
 * Holds the back-reference table for one demangling. Regular names are kept in insertion order
 * without duplicates and looked up by position, alongside an optional list of template function
 * type arguments.
 */
package com.ibm.contest.shared.gnudemangler;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;

class AbbreviatedNames
{
	List<String> templateFuncTypeArgs = null;
	
	/**
	 * Insertion order keeps index lookups stable; re-adding an equal name neither duplicates it
	 * nor moves it.
	 */
	private final LinkedHashSet<AbbreviatedName> regularList
		= new LinkedHashSet<AbbreviatedName>(4);
	
	void addRegularName(String superInfo_) {
		regularList.add(new AbbreviatedName(superInfo_));
	}
	
	void add(AbbreviatedName an) {regularList.add(an);}
	
	String getAbbreviatedName(int index) throws DemanglingException {
		Iterator<AbbreviatedName> iter = regularList.iterator();
		try {
			// For example, index 2 with three names skips two and returns the third. With only two
			// names the last next() fails, and that failure becomes DemanglingException.
			for (int i = 0 ; i < index ; ++i) iter.next();
			return iter.next().getName();
		} catch(NoSuchElementException e) { // there were no more than 'index' names
			throw new DemanglingException();
		}
	}
	
	String getAbbreviatedTemplateArg(int index) throws DemanglingException {
		final String typeArg;
		// A list never set (null) and an out-of-range index both become DemanglingException.
		try {
			typeArg = templateFuncTypeArgs.get(index);
		} catch(NullPointerException e) {
			throw new DemanglingException();
		} catch(IndexOutOfBoundsException e) {
			throw new DemanglingException();
		}
		// A successful lookup is also recorded as a regular name, so it takes the next positional
		// slot.
		regularList.add(new ReAbbreviatedTemplateArg(index, typeArg));
		return typeArg;
	}
	
	/**
	 * Placeholder that occupies a slot but refuses to yield a name. It compares by identity, so it
	 * equals only itself.
	 */
	static final AbbreviatedName UNREFERRABLE = new AbbreviatedName(null) {
		@Override String getName() throws DemanglingException {
			throw new DemanglingException();
		}
		@Override public boolean equals(Object the) {return this == the;}
		@Override public int hashCode() {return System.identityHashCode(this);}
	};
}

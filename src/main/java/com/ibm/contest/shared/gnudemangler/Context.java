/*
 * Cursor over one mangled string, holding its characters, a position that starts just after the
 * recognized prefix, and the back-reference table. The matching methods advance pos only on
 * success. Input errors become a FormatException that marks the current pos. SavedCopy snapshots
 * pos so callers can backtrack.
 */
package com.ibm.contest.shared.gnudemangler;

import java.util.Map;

public class Context
{
	private final String mangledString;
	private final char[] mangledChars;
	private final int length;
	/**
	 * Index of the next unread character, from 0 to length; isDone is true when it equals length.
	 */
	private int pos;

	final AbbreviatedNames abbreviatedNames = new AbbreviatedNames();
	boolean expandTemplateArguments = true;
	
	Context(String mangledString_,
			ManglingIdentifierByPrefix prefix) throws FormatException {
		mangledString = mangledString_;
		mangledChars = mangledString.toCharArray();
		length = mangledString.length();
		pos = prefix.positionAfterPrefix;
		// Rejects input that is only a prefix; for example, a 2-character prefix on a 2-character
		// string gives pos 2, which is not below 2.
		if (pos >= length) throw generateFormatException();
	}
	
	FormatException generateFormatException() {
		return generateFormatException(null);
	}
	
	FormatException generateFormatException(Throwable cause) {
		return new FormatException(mangledString, pos, cause);
	}
	
	boolean advanceIfCurIs(char c) {
		// The bounds test comes first, so the end of input is a non-match rather than an
		// exception.
		if (pos < length && mangledChars[pos] == c) {
			++pos;
			return true;
		} else return false;
	}
	
	boolean advanceIfCurIs(String s) {return checkIfCurIs(s, true);}
	
	void advancePast(char c) throws FormatException {
		if (!advanceIfCurIs(c)) throw generateFormatException();
	}
	
	void advancePast(String s) throws FormatException {
		if (!checkIfCurIs(s, true)) throw generateFormatException();
	}
	
	void verifyCur(String s) throws FormatException {
		if (!checkIfCurIs(s, false)) throw generateFormatException();
	}
	
	private boolean checkIfCurIs(String s, boolean isAdvance) {
		int endPos = pos + s.length();
		try {
			// substring throws when the text runs past the end; for example, pos 5, "ab" on a
			// 6-character string asks for (5,7), which counts as no match.
			if (!mangledString.substring(pos, endPos).equals(s)) return false; 
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
		if (isAdvance) pos = endPos;
		return true;
	}
	
	/**
	 * Peeks without consuming; being past the end is a format error.
	 */
	private char getNextChar() throws FormatException {
		try {
			return mangledChars[pos];
		} catch (ArrayIndexOutOfBoundsException e) { // pos >= length
			throw generateFormatException();
		}
	}
	
	void advancePastOneOf(char... cArr) throws FormatException {
		final char nextC = getNextChar();
		for (char c : cArr) {
			if (c == nextC) {++pos; return;}
		}
		throw generateFormatException();
	}
	
	/**
	 * Inclusive range returned as a boxed char, or null without consuming; unlike
	 * advanceIfCurIs(char), it throws at end of input.
	 */
	Character advanceIfCurIsBetween(char c0, char c1) throws FormatException {
		char nextC = getNextChar();
		if (c0 <= nextC && nextC <= c1) {
			++pos;
			return nextC;
		} else return null;
	}
	
	<T> T getMappedValueIfCurIsAKey(Map<Character,T> map, Obligatory oblig)
			throws FormatException {
		// The missing-key case is handed to oblig along with this context; pos advances only when
		// a value comes back.
		T val = oblig.returnValueHandleNull(map.get(getNextChar()), this);
		if (val != null) ++pos;
		return val;
	}
	
	String getNextSubstring(int length) throws FormatException {
		int newPos = pos + length;
		final String ret;
		try {
			// For example, pos 3 and length 4 returns characters 3 to 6 and moves pos to 7; a
			// negative length or an overrun becomes a FormatException.
			ret = mangledString.substring(pos, newPos);
		} catch(IndexOutOfBoundsException e) {
			throw generateFormatException();
		}
		pos = newPos;
		return ret;
	}
	
	boolean isDone() {return pos == length;}
	
	/*==================================================
	 * 
	 *              NESTED CLASSES
	 * =================================================*/

	class SavedCopy
	{
		private final int savedPos;
		SavedCopy() {
			// Inner class, so it reads and writes the enclosing pos. Only the position is
			// restored; names added to abbreviatedNames after the snapshot stay.
			savedPos = pos;
		}
		void revertToIt() {
			pos = savedPos;
		}
	}
	
	static class CharPair
	{
		private final char c0;
		private final char c1;
		private final int hashcode;
		
		/**
		 * The hash is precomputed; for example, ('a','b') gives 37*97+98 = 3687.
		 */
		CharPair(char c0_, char c1_) {c0=c0_;c1=c1_;hashcode = 37*c0+c1;}		
		@Override public int hashCode(){return hashcode;}
		
		@Override public boolean equals(Object _that) {
			if (_that == this) return true;
			if (_that == null || !(_that instanceof CharPair)) return false;
			CharPair that = (CharPair) _that;
			return that.c0 == c0 && that.c1 == c1;
		}
	}
	
	<T> T getMappedValueIfCurTwoCharsAreAKey(Map<CharPair,T> map) {
		// Needs two unread characters; with exactly one left it returns null without consuming.
		if (pos+1 == length) return null;
		char c0 = mangledChars[pos];
		char c1 = mangledChars[pos+1];
		T val = map.get(new CharPair(c0,c1));
		// A missing pair leaves pos unchanged.
		if (val != null) pos += 2;
		return val;
	}
}

/*
 * Checks GnuDemangler on mangled function names. It covers one full signature with pointer and
 * const types, and pointers to data members that keep their const or volatile qualifier. Two
 * malformed inputs must throw FormatException: a local name cut short after its E, and a length
 * prefix larger than the text that remains.
 */
package com.ibm.contest.shared.java5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GnuDemanglerTest {

	private static String demangle(String name) throws GnuDemangler.FormatException {
		return GnuDemangler.demangleFunctionName(name).getPresentation();
	}

	@Test
	void demanglesAGxxFunctionName() throws Exception {
		assertTrue(GnuDemangler.isMangled("_Z2f2ilPhPKc"));
		assertEquals("f2(int,long,unsigned char*,char const*)", demangle("_Z2f2ilPhPKc"));
	}

	@Test
	void aPointerToAQualifiedDataMemberKeepsItsQualifiers() throws Exception {
		assertEquals("f(int const A::*,int volatile A::*)", demangle("_Z1fM1AKiM1AVi"));
	}

	@Test
	void aMalformedLocalNameIsAFormatException() {
		assertThrows(GnuDemangler.FormatException.class, () -> demangle("_ZZ3foovE"));
	}

	@Test
	void aNameLongerThanTheRestOfTheInputIsAFormatException() {
		assertThrows(GnuDemangler.FormatException.class, () -> demangle("_Z3fo"));
	}
}

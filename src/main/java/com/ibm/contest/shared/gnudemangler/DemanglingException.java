package com.ibm.contest.shared.gnudemangler;

/**
 * Thrown inside the demangler when an abbreviation or template argument reference cannot be
 * resolved.
 */
class DemanglingException extends Exception {} // internal use

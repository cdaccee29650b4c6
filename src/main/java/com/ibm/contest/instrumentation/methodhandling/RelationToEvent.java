/*
 * Selects the before or after prefix of manager monitor method names.
 */
package com.ibm.contest.instrumentation.methodhandling;

enum RelationToEvent {BEFORE, AFTER};

/*
 * An empty package-private class with no members.
 */
package com.ibm.contest.shared.controlledprocess;

class ControlledProcess$1 {
}

/*
 * Which traffic gets noise: sends pass unchanged under incoming, receives under outgoing.
 */
package com.ibm.contest.runtimecore.udp;

public enum UdpNoiseDirection {

    incoming,  
    outgoing,
    both,
}

/*
 * Callbacks the noise layer uses to reach the real socket operations, bypassing the noisy
 * overrides.
 */
package com.ibm.contest.runtimecore.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

interface DatagramSocketInterface {
    void doSend(DatagramPacket p) throws IOException;
    void doReceive(DatagramPacket p) throws IOException;
    void doConnect(InetAddress address, int port);
    /**
     * Read at each noisy receive to decide whether artificial timeouts are possible.
     */
    int getSoTimeout() throws SocketException;
}

/*
 * Wraps a JDK datagram socket so that connect, send and receive go through a per-socket
 * DatagramSocketImpl, which may drop, delay or duplicate packets and reaches the network only by
 * calling back into the do* methods.
 */
package com.ibm.contest.runtimecore.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

// ---------------------------------------------------------
// Instrumented DatagramSocket: connect, send and receive are routed
// through DatagramSocketImpl, which applies the UDP noise; the do*
// methods perform the real operations of DatagramSocket.
// ---------------------------------------------------------
public class Ct_DatagramSocket extends DatagramSocket //extend DatagramSocket 
       implements DatagramSocketInterface {

    private DatagramSocketImpl impl;

    private void init() {
        // Runs after super so the impl gets a fully built socket; the impl also registers itself
        // in the shared set used by the static pool flushes.
        impl = new DatagramSocketImpl(this);
    }

    public Ct_DatagramSocket() throws SocketException {
        super();
        init();
    }

    public Ct_DatagramSocket(int port) throws SocketException {
        super(port);
        init();
    }

    public Ct_DatagramSocket(int port, InetAddress iaddr) throws SocketException {
        super(port,iaddr);
        init();
    }

    public Ct_DatagramSocket(SocketAddress saddr) throws SocketException {
        super(saddr);
        init();
    }

    public void connect(InetAddress address, int port){
       // The impl first flushes delayed outgoing packets and drops pooled incoming ones.
       impl.ct_connect(address, port);
    }
    public void doConnect(InetAddress address, int port){
        super.connect(address,port);
    }

    public void send(DatagramPacket p) throws IOException {
        impl.ct_send(p);
    }
    public void doSend(DatagramPacket p) throws IOException{
        super.send(p);
    }
    
    public void receive(DatagramPacket p) throws IOException {
        // May be answered from pooled packets or end in an artificial timeout.
        impl.ct_receive(p);
    }
    public void doReceive(DatagramPacket p) throws IOException{
        super.receive(p);
    }
    
}

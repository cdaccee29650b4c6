/*
 * Same routing as Ct_DatagramSocket for a multicast socket: connect, send and receive delegate to
 * a DatagramSocketImpl that calls back the do* methods for real I/O.
 */
package com.ibm.contest.runtimecore.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;

// See Ct_DatagramSocket.
// The only differences with Ct_DatagramSocket are the superclass and
// the signature of the constructors.

public class Ct_MulticastSocket extends MulticastSocket 
         implements DatagramSocketInterface {

    private DatagramSocketImpl impl;

    private void init() {
        // Must run after super, since the impl keeps this socket and adds itself to the shared set
        // the static flush methods iterate.
        impl = new DatagramSocketImpl(this);
    }

    public Ct_MulticastSocket() throws IOException {
        super();
        init();
    }

    public Ct_MulticastSocket(int port) throws IOException {
        super(port);
        init();
    }

    public Ct_MulticastSocket(SocketAddress saddr) throws IOException {
        super(saddr);
        init();
    }

    public void connect(InetAddress address, int port){
       impl.ct_connect(address, port);
    }
    public void doConnect(InetAddress address, int port){
        super.connect(address,port);
    }

    public void send(DatagramPacket p) throws IOException {
        // Under incoming-only noise this is a plain send.
        impl.ct_send(p);
    }
    public void doSend(DatagramPacket p) throws IOException{
        super.send(p);
    }
    
    public void receive(DatagramPacket p) throws IOException {
        impl.ct_receive(p);
    }
    public void doReceive(DatagramPacket p) throws IOException{
        super.receive(p);
    }    
}

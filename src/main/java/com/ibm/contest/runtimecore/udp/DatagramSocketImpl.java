package com.ibm.contest.runtimecore.udp;

import com.ibm.contest.UsageReportSender;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.JavaVersionHandler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

/**
 * Noise state for one socket: delayed outgoing packets, withheld incoming packets and the receive
 * flush flag.
 */
class DatagramSocketImpl {

    /**
     * Set on the first noisy send or receive so later noise does not send the usage report again.
     */
    private static volatile boolean noiseReported =false;


    DatagramSocketInterface aSocInstance;

    /** list of datagram packets whose sending has been delayed by the noise mechanism */
    private Pool sendPool = new Pool();

    /** list of datagram packets received but not delivered */
    private Pool recvPool = new Pool();
    
    /** flag saying that the receive pool has to be flushed before doing
     * any other receive */
    private volatile boolean flushingRecvPool = false;
    

    /**
     * Used as a weak set: values are always null, and entries vanish once a socket's impl is
     * unreachable. WeakHashMap is unsynchronized, so every access locks instances.
     */
    private static WeakHashMap instances = new WeakHashMap();
    
    static void flushSendPools(){
        synchronized(instances){
            Iterator li = instances.keySet().iterator();
            while(li.hasNext()) ((DatagramSocketImpl)li.next()).flushSendPool();
        }
    }
    /**
     * Only sets the flag; each socket drains its own pool one packet per later receive.
     */
    static void flushRecvPools(){
        synchronized(instances){
            Iterator li = instances.keySet().iterator();
            while(li.hasNext()) ((DatagramSocketImpl)li.next()).flushingRecvPool =true;
        }
    }
  
    static void clearPools(){
        synchronized(instances){
            Iterator li = instances.keySet().iterator();
            while(li.hasNext()){
                DatagramSocketImpl inst = ((DatagramSocketImpl)li.next());
                inst.sendPool.clear();
                // Receive pools are cleared only when incoming traffic is subject to noise.
                if (UdpNoiseState.getDirection() != UdpNoiseDirection.outgoing) {
                    inst.recvPool.clear();
                }
            }
        }
    }
    
    private static class Pool {
        private LinkedList pool = new LinkedList();
        synchronized void add(DatagramPacket p){
            pool.addLast(p);
        }
        /**
         * Copies the bytes because the caller may reuse its buffer after send returns. Example:
         * offset 4, length 3 gives a 3-byte array holding data0[4..6].
         */
        void addCopy(DatagramPacket p0){
            int s = p0.getLength();
            byte [] data0 = p0.getData();
            int ofs = p0.getOffset();
            byte [] data = new byte[s];
            for (int i = 0; i < s; i ++) data[i] = data0[ofs + i];
            // the copy starts at index 0 of its own buffer
            add(new DatagramPacket(data,0,s,p0.getAddress(),p0.getPort()));
        }
        /**
         * Throws NoSuchElementException when empty; callers rely on this as the empty-pool signal.
         */
        synchronized DatagramPacket removeFirst() throws NoSuchElementException {
            return (DatagramPacket )pool.removeFirst();
        }
        /**
         * Takes the oldest or the newest packet with equal chance, never one from the middle.
         */
        synchronized DatagramPacket removeRandom() throws NoSuchElementException {
            return UdpNoiseState.random.nextBoolean() ? (DatagramPacket )pool.removeFirst() : (DatagramPacket )pool.removeLast();
        }
        synchronized void clear(){
            pool.clear();
        }
    }
    


 DatagramSocketImpl(DatagramSocketInterface aSocInstance) {
    this.aSocInstance=aSocInstance;
    synchronized (instances) { instances.put(this,null); }
 }
  
///////////////////////////////////////////////////////////////////
    /** connect is intended to fix the association with a peer. 
     * When doing so, the delayed outgoing packets are flushed and
     * any pending incoming packet is lost.
     * @see Ct_DatagramSocket#connect
     */
 public void ct_connect(InetAddress address, int port){
     // Lock order is sendPool then recvPool. Holding both monitors blocks other threads' Pool
     // calls while the flush, drop and connect happen.
     synchronized(sendPool){
         flushSendPool();
         synchronized(recvPool){
             recvPool.clear();
             aSocInstance.doConnect(address,port);
         }
     }
 }
    
    /** tries its best to flush the sendPool.  
    * Called when a connect is done, and by flushSendPools.
    */
 private void flushSendPool(){
     // Ends only when removeFirst throws on an empty pool; a failed send drops that packet and
     // continues.
     try{ for(;;){
         DatagramPacket p = sendPool.removeFirst();
         // If this fails, throw the message lost.
        try { 
            aSocInstance.doSend(p);
        }
        catch(IOException e){}
    }
     }
     catch(NoSuchElementException e){return;}
 }

///////////////////////////////////////////////////////////////////
    /** This methods decides of the fate of a send operation 
     * (Ct_DatagramSocket.send) according to the direction flag and
     * the noise mode:
     * either send correctly the packet, 
     * or throw it, 
     * or delay *for some time* the packet.
     * 
     * delays are utilized by just maintaining a list of datagrams packets.
     * so the delayed packet are actually sent only if a further send
     * operation deliberately anticipates the actual sending of the message
     * (or if the send pool is flushed) 
     */
    
 public void ct_send(DatagramPacket p) throws IOException {
    // Incoming-only noise leaves sends untouched.
    if ( UdpNoiseState.getDirection() == UdpNoiseDirection.incoming ) {
        aSocInstance.doSend(p);
    } else {
        boolean noise = false;
        UdpNoiseState.randomRadicalSwitchModes();
        UdpNoiseMode mode=UdpNoiseState.getMode();
        switch (mode) {
        // disabled must never be the mode when a send happens.
        case disabled: throw new AssertionError();
        case noNoise: aSocInstance.doSend(p); break;
        case block: case randomTmpBlock: noise=true;break;
        // Only queued; it goes out when a later random-mode send releases it or the pool is
        // flushed.
        case delay: case randomTmpDelay: {sendPool.addCopy(p);noise=true;} break;
        case radicalRandom:
        case conservativeRandom: {
            // nextPace decides whether this send gets noise at all.
            if (UdpNoiseState.random.nextPace()) {
                // The decision to throw/send/send repeatingly 
                // is decided here. 

                switch(UdpNoiseState.random.nextInt(3)){
                    // Three equal-chance outcomes: drop, delay, or send now plus delayed
                    // duplicates.
                    case 0:  break; // throw
                    case 1:  sendPool.addCopy(p);break; // delayed send
                    default:  // immediate send, plus a set of delayed duplications
                        aSocInstance.doSend(p);
                        // At least one copy is queued; more are added while nextPromil(EXTRA_DUPLICATION_RATE)
                        // returns true.
                        sendPool.addCopy(p);
                        while (UdpNoiseState.random.nextPromil(UdpNoiseState.EXTRA_DUPLICATION_RATE)) sendPool.addCopy(p);
                        break;
                }
                noise=true;
            } else {
                // normal send, sometimes also releasing a delayed packet
                aSocInstance.doSend(p);
                // Releasing via removeRandom may reorder packets; an empty pool is ignored.
                if (UdpNoiseState.random.nextPromil(UdpNoiseState.POOL_REMOVAL_RATE))
                    try{ 
                        DatagramPacket p1 = sendPool.removeRandom();
                        aSocInstance.doSend(p1); 
                    }
                    catch(NoSuchElementException e){}
            }
        } break;
    
        default: throw new AssertionError();
      
        }
        if (noise && !noiseReported) reportNoise();
        
    }
  }

///////////////////////////////////////////////////////////////////

    /** This methods decides of the fate of a receive operation 
     * (Ct_DatagramSocket.receive) according to the direction flag and
     * the noise mode:
     * either receive a delayed and now incoming packet (if any,
     * in delay mode)
     * or throw incoming packets until exhaustion of the delay
     * (in block mode)
     * or make the suitable random choice (throw, delay, duplicate, artificial
     * timeout, or 'normal' receive).
     * @see Ct_DatagramSocket#receive
     */
  
public void ct_receive(DatagramPacket dstPack) throws IOException {
    boolean noise = false;
    // Modes are switched only when incoming traffic gets noise.
    if ( UdpNoiseState.getDirection() != UdpNoiseDirection.outgoing ) 
        UdpNoiseState.randomRadicalSwitchModes();
    // Drain mode delivers pooled packets oldest first; on an empty pool it receives real traffic
    // and clears the flag.
    if (flushingRecvPool) {
        if (!receivePooled(dstPack,true)) flushingRecvPool = false;
    } else {
        // Start time is taken once, so artificial timeouts cover the whole call, including dropped
        // packets.
        TimeoutHandler timeoutHandler = new TimeoutHandler(aSocInstance.getSoTimeout());
        UdpNoiseMode mode=UdpNoiseState.getMode();
        
        // Block drops every real packet and delay withholds them in recvPool. The receive leaves
        // by an artificial timeout from check, when the direction becomes outgoing, or when the
        // mode changes: the packet that arrives then is taken under the new mode.
        while(UdpNoiseState.getDirection() != UdpNoiseDirection.outgoing 
              && ( mode == UdpNoiseMode.block || mode == UdpNoiseMode.randomTmpBlock
                   || mode == UdpNoiseMode.delay || mode == UdpNoiseMode.randomTmpDelay)) {
            DatagramPacket p =unboundReceive();
            mode=UdpNoiseState.getMode();
            if (mode == UdpNoiseMode.delay || mode == UdpNoiseMode.randomTmpDelay) {
                recvPool.add(p);
            } else if (mode != UdpNoiseMode.block && mode != UdpNoiseMode.randomTmpBlock) {
                // delivered by this receive, after the packets held before it
                recvPool.add(p);
                flushingRecvPool = true;
                break;
            } // else the packet is dropped
            timeoutHandler.check();
            noise=true;
        }
        mode=UdpNoiseState.getMode();
        // Packets held until the mode changed during this receive come first.
        if (flushingRecvPool) {
            if (!receivePooled(dstPack,true)) flushingRecvPool = false;
        } else if ( UdpNoiseState.getDirection() != UdpNoiseDirection.outgoing 
              && ( mode == UdpNoiseMode.conservativeRandom
                   || mode == UdpNoiseMode.radicalRandom)){
            if (UdpNoiseState.random.nextPace()){
                // The artificial timeout (case 3) is offered only when SO_TIMEOUT is positive;
                // with timeout 0, nextInt(3) picks cases 0 to 2.
                switch(UdpNoiseState.random.nextInt(timeoutHandler.isTimeoutDefined() ? 4 : 3)){
                   case 0:  {
                       // One real packet is lost and the next one is delivered.
                       unboundReceive(); // throw
                       aSocInstance.doReceive(dstPack);
                   } break;
                   case 1:  {  // delayed receive
                       // One real packet is kept for later and the next one is delivered.
                       DatagramPacket p =unboundReceive();
                       recvPool.add(p);
                       aSocInstance.doReceive(dstPack);
                   } break;
                   case 2:   // normal receive, plus a set of pooled duplications
                       aSocInstance.doReceive(dstPack);
                       // The duplicate holds at most dataLengthBound bytes; with bound 100, a
                       // 300-byte packet gives a 100-byte copy.
                       int dSize = Math.min(dstPack.getLength(),UdpNoiseState.dataLengthBound);
                        DatagramPacket d = new DatagramPacket(new byte[dSize],dSize);
                        try { copyPacket(d,dstPack); }catch(LongPacketException e){
                            // to prevent errors, we do not add the packet
                            // to recvPool.
                        VerbosePrinter.printStackTrace(
                                "Exception:",e,VerbosePrinter.CONTEST_ERROR);
                            // Returns without the noise report; dstPack already holds the received
                            // packet.
                            return;                           }                       
                       recvPool.add(d);
                        while (UdpNoiseState.random.nextPromil(UdpNoiseState.EXTRA_DUPLICATION_RATE)) recvPool.add(d);
                       break;
                   // Throws before reading, so no packet is consumed.
                   default:  timeoutHandler.force(); break;
               }
                noise = true;       
            } else { // sometimes deliver a pooled packet instead
               // On an empty pool receivePooled falls back to a real receive.
               if (UdpNoiseState.random.nextPromil(UdpNoiseState.POOL_REMOVAL_RATE)) receivePooled(dstPack,false);
               else aSocInstance.doReceive(dstPack);
            }          
        }  else aSocInstance.doReceive(dstPack);
    }
    if (noise && !noiseReported) reportNoise();
}

// --------------------------------------------------------------

/** receive from an internal buffer, if possible. If not available at
 * present in the internal buffer, then receive true traffic 
 * (aSocInstance, instead of this).
 * @param dstPack the packet to receive
 * @param fromFirst if true, receive from 'first', else from 'random'
 * @return true if the internal buffer was not empty, false if traffic has been used
 * @throws IOException
 */   
 private boolean receivePooled(DatagramPacket dstPack,boolean fromFirst) throws IOException {
     DatagramPacket p = null;
     try { p =fromFirst ?  recvPool.removeFirst() : recvPool.removeRandom(); }
     catch(NoSuchElementException e){
         aSocInstance.doReceive(dstPack);
         return false;     }
     // Returns true even when the copy fails: the packet goes back to the pool's end and real
     // traffic fills dstPack.
     try { copyPacket(dstPack,p); }
     catch(LongPacketException e) {
         VerbosePrinter.printStackTrace("Too long packet",e,VerbosePrinter.WARNING);
         recvPool.add(p); aSocInstance.doReceive(dstPack);
        }
     return true;
 }
 
 /** Thrown when a pooled packet may have been truncated by the data
  * length bound and the destination packet could hold more data.
  */
 private static class LongPacketException extends Exception {
     LongPacketException(int n) {
         super("Packet given with length: "+ n
                + ", bound is " + UdpNoiseState.dataLengthBound 
                + ", and a packet of at least that length was read."
         );
     }
 }
 /**
  * Like DatagramPacket.setData, except that it requires passing a packet. 
  * Copies at most the data of the source packet;
  * can takes any length between 0 and the original receive length of dst, inclusive.
  * @param dst destination packet; must be 'of proper length to receive'
  * @param src source packet
  * @throws LongPacketException if src packet is too long
  */
 private static void copyPacket(DatagramPacket dst,DatagramPacket src) throws LongPacketException{
     int sourceDataLength = src.getLength();
     int destLength = dst.getLength();
     // A source exactly at the bound may have been cut by unboundReceive. Example: bound 1024, src
     // 1024, dst 2048 throws; dst 1024 copies 1024 bytes.
     if (sourceDataLength == UdpNoiseState.dataLengthBound && destLength > UdpNoiseState.dataLengthBound)
         throw new LongPacketException(destLength);
     int ownLength =  sourceDataLength < destLength
                     ? sourceDataLength
                     : destLength;
     byte[] srcData = src.getData() ;
     byte[] dstData = dst.getData() ;
     int dstOfs  = dst.getOffset();
     int srcOfs  = src.getOffset();
     for(int i=0;i<ownLength;i++) dstData[dstOfs+i] = srcData[srcOfs+i];
     // The length shrinks to what was copied, like a normal receive.
     dst.setLength(ownLength);
     dst.setAddress(src.getAddress());
     dst.setPort(src.getPort());
 }
 /** The method of DatagramSocket to receive raw data, without 
  * reference to a given buffer, but with the correct length.
  * The receive buffer holds at most dataLengthBound bytes.
  */ 
    private DatagramPacket unboundReceive() throws IOException {
        DatagramPacket p;
        // DatagramSocket.receive truncates datagrams longer than this buffer to dataLengthBound
        // bytes.
        byte [] data = new byte[UdpNoiseState.dataLengthBound];
        p = new DatagramPacket(data,UdpNoiseState.dataLengthBound);
        aSocInstance.doReceive(p);
        int newLen = p.getLength();
        byte [] exactData = new byte[newLen];
        for (int i = 0; i < newLen; i++) exactData[i] = data[i];
        // An exact-size array makes the offset 0 and the length equal to what arrived.
        p.setData(exactData);
        return p;
    }

/** keeps track of the socket timeout of a receive and throws
 * artificial timeout exceptions
 */
private static class TimeoutHandler {
    long timeout;
    long startTime;
    TimeoutHandler(int soTimeout){
        timeout = soTimeout;
        startTime = System.currentTimeMillis();
    }
    void check() throws InterruptedIOException {
        // timeout 0 means no timeout, as with SO_TIMEOUT. Example: timeout 500, 600 ms elapsed
        // throws. It is checked only after a receive returns.
        if (timeout > 0 && (System.currentTimeMillis() - startTime) > timeout)
            TimeoutExceptionGenerator.throwException();
    }
    boolean isTimeoutDefined() {return timeout>0;}
    
    private static class TimeoutExceptionGenerator {
      // the type of the exception depends on the java version
      static {
        try {
          // SocketTimeoutException extends InterruptedIOException, so callers catching either type
          // still catch it.
          if (JavaVersionHandler.versionFloat > 1.35f) {
              thrower = new VersionSpecificThrower() {
                  void throwException() throws InterruptedIOException {
                      throw new SocketTimeoutException(MSG);
                  }
              };
          } else {
              thrower = new VersionSpecificThrower() {
                  void throwException() throws InterruptedIOException {
                      throw new InterruptedIOException(MSG);
                  }
              };
          }
          } catch (Throwable t) {
            // rethrow lets the static block throw any Throwable undeclared; its return type only
            // satisfies the throw statement, and it never returns.
            throw rethrow(t);
          }
      }
      
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
          throw (T) thrown;
      }
      
      private static abstract class VersionSpecificThrower {
          abstract void throwException() throws InterruptedIOException;
      }
      
      static final String MSG = 
          "datagram socket receive: time out exception artificially generated by ConTest";
      private static VersionSpecificThrower thrower;
      static void throwException() throws InterruptedIOException {
          thrower.throwException();
      }
    }
    /**
     * Throws only when a timeout is set, matching isTimeoutDefined.
     */
    void force() throws InterruptedIOException {
        if (timeout > 0) TimeoutExceptionGenerator.throwException();
    }
}

  private static void reportNoise(){
      noiseReported = true;
      UsageReportSender.sendSpecialOpReport("udpNoiseDone");
  }  
  
}//end class DatagramSocketImpl

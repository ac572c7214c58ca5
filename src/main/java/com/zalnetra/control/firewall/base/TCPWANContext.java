/*
 * Builds TCP packets on the WAN-thread side and writes each one up through osSupport.processTUNUp.
 * Header-only packets share one 80-byte buffer, and each builds and writes under that buffer's
 * monitor, so packets from different threads never mix.
 */
package com.zalnetra.control.firewall.base;

import com.zalnetra.control.firewall.common.SocketId;

import java.io.IOException;
import java.nio.ByteBuffer;

/** 
 * Used by the WAN thread to lock writes against the upstream.
 */
public final class TCPWANContext
{
   private final ByteBuffer packet=ByteBuffer.wrap(new byte[80]);

   private final OSSupport osSupport;
   
   protected TCPWANContext(OSSupport osSupport_)
   {
	   osSupport = osSupport_;
   }

   /**
    * The encode and the write both stay under the lock, because the next caller overwrites the
    * buffer.
    */
   final void sendSynAckUp(SocketId socketId,
            int ackNum,
            int seqNum,
            int windowSize,
            int maxSegmentSize)
            throws IOException
   {
      synchronized(packet)
      {
         IPTCPUDPEncoder.tcpSynAck(packet,
                    socketId,
                    ackNum,
                    seqNum,
                    windowSize,
                    maxSegmentSize);
         
         osSupport.processTUNUp(packet);
      }
   }

   /**
    * Encodes the headers into the caller's own data buffer and writes it up as is. It takes no
    * lock because the shared buffer is not touched.
    */
   final void sendAckUpZeroCopy(SocketId streamKey,
                 int seqNum,
                 int ackNum,
                 int windowSize,
                 ByteBuffer buffer)
                 throws IOException
   {
      // Write the buffer up
      IPTCPUDPEncoder.tcpAckZeroCopy(streamKey,
              seqNum,
              ackNum,
              windowSize,
              buffer);

      osSupport.processTUNUp(buffer);
   }

   final void sendFinAckUp(SocketId streamKey,
                         int seqNum,
                         int ackNum,
                         int windowSize)
                         throws IOException
   {
      // Write to the buffer
      synchronized(packet)
      {
         IPTCPUDPEncoder.tcpFinAck(packet, streamKey, seqNum, ackNum, windowSize);
         
         osSupport.processTUNUp(packet);
      }
   }

   /**
    * Unlike the other senders, write failures are swallowed, so teardown paths can call it without
    * handling IOException.
    */
   final void sendRstAckUp(SocketId streamKey, 
                         int seqNum, 
                         int ackNum)
   {
      try
      {
         // Write to the buffer
         synchronized(packet)
         {
        	 IPTCPUDPEncoder.tcpRstAck(packet,streamKey,seqNum,ackNum);
             osSupport.processTUNUp(packet);
         }
      }
      catch(IOException e)
      {
      }
   }
}

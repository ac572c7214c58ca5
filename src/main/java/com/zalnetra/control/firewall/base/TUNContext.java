/*
 * Builds reply packets (ACK, FIN+ACK, RST+ACK, bare RST and ICMP echo reply) and writes each one
 * up through osSupport.processTUNUp. All of them share one 80-byte buffer, and the encode and
 * write happen under its monitor, so concurrent callers never overwrite a packet in flight.
 */
package com.zalnetra.control.firewall.base;

import com.zalnetra.control.firewall.common.SocketId;

import java.io.IOException;
import java.nio.ByteBuffer;

/** 
 * Serialises writes of generated packets up to the TUN device.
 */
public final class TUNContext
{
   private final ByteBuffer packet=
      ByteBuffer.wrap(new byte[80]);
   
   private final OSSupport osSupport;
   
   public TUNContext(OSSupport osSupport)
   {
	   this.osSupport = osSupport;
   }

   /**
    * Write failures are dropped, so the caller gets no sign that the ACK was lost.
    */
   final void sendAckUp(SocketId socketId,
                int sequenceNumber,
                int acknowledgmentNumber,
                int windowSize)
   {
      try
      {
         synchronized(packet)
         {
            IPTCPUDPEncoder.tcpAck(packet,
                       socketId,
                       sequenceNumber,
                       acknowledgmentNumber,
                       windowSize);
            osSupport.processTUNUp(packet);
         }
      }
      catch(IOException e)
      {
      }
   }

   /**
    * This is the only sender here that passes IOException back, so its caller decides what a
    * failed FIN means.
    */
   final void sendFinAckUp(SocketId socketId,
                     int sequenceNumber,
                     int acknowledgmentNumber,
                     int windowSize)
                     throws IOException
   {
      // Write to the buffer
      synchronized(packet)
      {
    	  IPTCPUDPEncoder.tcpFinAck(packet,
                  socketId,
                  sequenceNumber,
                  acknowledgmentNumber,
                  windowSize);
         osSupport.processTUNUp(packet);
      }
   }

   final void sendRstAckUp(SocketId socketId, 
                       int sequenceNumber,
                       int acknowledgmentNumber)
   {
      try
      {
         // Write to the buffer
         synchronized(packet)
         {
        	 IPTCPUDPEncoder.tcpRstAck(packet,
                     socketId,
                     sequenceNumber,
                     acknowledgmentNumber);
            osSupport.processTUNUp(packet);
         }
      }
      catch(IOException e)
      {
      }
   }

   /**
    * Sends a reset without ACK; invalidOutgoing uses it when the offending segment had ACK set,
    * passing that segment's ackNumber.
    */
   final void sendRstUp(SocketId socketId, 
                     int acknowledgementNum)
   {
      try
      {
         synchronized(packet)
         {
            IPTCPUDPEncoder.tcpRst(packet,
                     socketId,
                     acknowledgementNum);
            osSupport.processTUNUp(packet);
         }
      }
      catch(IOException e)
      {
      }
   }
   
   /**
    * Public, unlike the TCP senders, and it swallows write errors in the same way.
    */
   public void sendICMPEchoReplyUp(SocketId socketId, int identifier, int sequence, int ttl, int tos)
   {
      try
      {
         synchronized(packet)
         {
            IPTCPUDPEncoder.icmpEchoReply(packet,
                     socketId,
                     identifier,
                     sequence,
                     ttl,
                     tos);
            osSupport.processTUNUp(packet);
         }
      }
      catch(IOException e)
      {
      }
   }
}

/*
 * Relays TCP connections that an app sends through the TUN device over real sockets, keeping one
 * TCPStream per connection in the tcp map. processTUNDownTCP parses each outgoing TCP header and
 * its options. A bare SYN opens a non-blocking, protected SocketChannel and queues the new stream
 * on newStreams, while other segments go to the existing stream or are answered with a reset. A
 * TCPWANThread calls incomingTCP in a loop; each pass registers queued streams with the shared
 * selector and dispatches connect and read readiness back to the streams. The tcp map is guarded
 * by its own monitor, the selector, thread and queue by incomingLock, and each select pass by
 * incomingBuffer, which close() takes before closing the selector.
 */
package com.zalnetra.control.firewall.base;

import android.util.Log;

import com.zalnetra.control.firewall.base.datamanager.DataUsageManager;
import com.zalnetra.control.firewall.common.SocketId;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public final class TCPStreams
{
   static final String LOG_TAG="VPN.TCP";

   // State objects
   private final HashMap<SocketId,TCPStream> tcp=
      new HashMap<SocketId,TCPStream>();

   private final OSSupport osSupport;

   private final DataUsageManager dataUsageManager;

   // Incoming TCP data lock
   private final Object incomingLock=new Object();

   // Incoming TCP thread & selector
   private TCPWANThread incomingThread=null;
   /**
    * Created lazily on the first SYN; close() sets it back to null, which incomingTCP reads as the
    * signal to stop.
    */
   private Selector incomingSelector=null;

   // New TCP streams waiting to be registered with the selector
   private final LinkedList<TCPStream> newStreams=
      new LinkedList<TCPStream>();

   /**
    * One read buffer shared by all streams in processWANReadable; its monitor is also held for a
    * whole select pass.
    */
   private final ByteBuffer incomingBuffer=ByteBuffer.allocate(16384);

   private final TCPWANContext wanContext;

   TCPStreams(TCPWANContext wanContext_, DataUsageManager manager, OSSupport osSupport_)
   {
	   wanContext=wanContext_;
      dataUsageManager=manager;
   	  osSupport=osSupport_;
   }

   int getStreamCount()
   {
      synchronized(tcp)
      {
         return tcp.size();
      }
   }

   void logStreams()
   {
      synchronized(tcp)
      {
         Log.i(LOG_TAG,"Have"+tcp.size()+" streams:");

         for(TCPStream stream : tcp.values())
         {
            Log.i(LOG_TAG,"  - "+stream.socketId);
         }
      }
   }

   /**
    * ipPayload is the offset of the TCP header in packetBuffer. Truncated or malformed headers are
    * dropped without any reply.
    */
   void processTUNDownTCP(TUNContext context, int ipPayload, SocketId socketId, ByteBuffer packetBuffer)
   {
      int packetLimit=packetBuffer.limit();
      int tcpHeader=ipPayload;

      // Check header length
      if(packetLimit<(tcpHeader+20))
      {
         return;
      }

      socketId.setPorts(packetBuffer,tcpHeader);

      // Both numbers are big-endian 32-bit fields; the & 255 masks stop sign extension of each
      // byte.
      int seqNumber=(packetBuffer.get(tcpHeader+ 4) & 255) << 24 |
               (packetBuffer.get(tcpHeader+ 5) & 255) << 16 |
               (packetBuffer.get(tcpHeader+ 6) & 255) <<  8 |
               (packetBuffer.get(tcpHeader+ 7) & 255);
      int ackNumber=(packetBuffer.get(tcpHeader+ 8) & 255) << 24 |
                (packetBuffer.get(tcpHeader+ 9) & 255) << 16 |
                (packetBuffer.get(tcpHeader+10) & 255) <<  8 |
                (packetBuffer.get(tcpHeader+11) & 255);

      // The data offset counts 32-bit words in the top nibble of byte 12. For example, 0x80 gives
      // 8 words, so the payload starts 32 bytes after the header.
      int tcpHeaderLength=((packetBuffer.get(tcpHeader+12) >> 4) & 15);
      int tcpFlags=((packetBuffer.get(tcpHeader+12) & 15) << 8) |
           (packetBuffer.get(tcpHeader+13) & 255);

      // This is the raw window, with no scale applied; values above 32767 come out negative in a
      // short.
      short window=(short)(((packetBuffer.get(tcpHeader+14) & 255) << 8) |
                     (packetBuffer.get(tcpHeader+15) & 255));

      int tcpDataPosn=tcpHeader+(tcpHeaderLength*4);

      // Check the declared header length fits the packet
      if((tcpHeaderLength<5) || (packetLimit<tcpDataPosn))
      {
         return;
      }

      // Decode options if present
      int maxSegSize=TCPIPConstants.TCP_DEFAULT_MSS;
      int windowScale=0;

      // go back and parse optional fields
      packetBuffer.position(tcpHeader+20);
      // TCP_DEFAULT_MSS is the MSS TCP assumes when no MSS option is sent. Apart from kinds 0 and 1, each
      // option is kind, length, then value. The length counts those first two bytes, so MSS is 2,
      // 4, then two value bytes.
      while(packetBuffer.position()<tcpDataPosn)
      {
         int kind=(packetBuffer.get() & 0xFF);
         if(kind==0)
         {
            break;
         }
         else if(kind==1)   // no-op
         {
            continue;
         }

         // The kind byte was the last byte of the header, so there is no length byte to read.
         if(packetBuffer.position()>=tcpDataPosn)
         {
            break;
         }

         int len=(packetBuffer.get() & 0xFF);
         // The length includes the kind and length bytes already read. For MSS at header+20,
         // position is 22 after len=4, so optionEnd is 22+4-2=24.
         int optionEnd=packetBuffer.position()+len-2;
         // A length below 2 would move the position backwards, and an option running past the
         // header is not trusted.
         if((len<2) || (optionEnd>tcpDataPosn))
         {
            break;
         }

         if((kind==2) && (len>=4))   // max seg size
         {
            maxSegSize=((packetBuffer.get() & 0xFF) << 8) |
               (packetBuffer.get() & 0xFF);
         }
         else if((kind==3) && (len>=3))   // window scale
         {
            windowScale=(packetBuffer.get() & 0xFF);
         }

         // Skips value bytes of options that are not decoded, such as timestamps, and any extra
         // bytes of a longer option.
         packetBuffer.position(optionEnd);
      }

      // Leaves the buffer at the payload, so remaining() is the payload length used in the
      // acknowledgement numbers below.
      packetBuffer.position(tcpDataPosn);

      // Is it a reset?
      if((tcpFlags & TCPIPConstants.TCP_RST)!=0)
      {
         TCPStream stream;
         synchronized(tcp)
         {
			stream=tcp.remove(socketId);
         }

         if(stream!=null)
         {
            stream.close();
         }

         return;
      }

      // Keep only the FIN, SYN, ACK and URG flags
      tcpFlags&=0x33;

      // Only a bare SYN opens a stream; after masking, SYN+ACK or SYN+FIN take the else branch and
      // get reset.
      if(tcpFlags==TCPIPConstants.TCP_SYN)
      {
         // New connection
         TCPStream stream=null;
         synchronized(tcp)
         {
            TCPStream oldStream=tcp.get(socketId);

            // A repeated SYN for a live connection is ignored.
            if(oldStream!=null)
            {
               // Already exists
               return;
            }

            // A refused connection gets a reset. Since the flags are exactly SYN, invalidOutgoing
            // sends RST+ACK acknowledging seqNumber+1 plus any payload.
            if(!dataUsageManager.allowSocketConnection(socketId))
            {
            	invalidOutgoing(context,
                        socketId,
                        packetBuffer,
                        seqNumber,
                        ackNumber,
                        tcpFlags);
               return;
            }

            // Key of stream = X -> A
            SocketId streamKey=socketId.copy();

            SocketChannel socketChannel=null;
            try
            {
               socketChannel=SocketChannel.open();
               socketChannel.configureBlocking(false);
               socketChannel.socket().setKeepAlive(true);
               socketChannel.socket().setTcpNoDelay(true);
               // Binding to null picks an ephemeral local address and port before the socket is
               // protected.
               socketChannel.socket().bind(null);

               // Protect the socket
               if(!osSupport.protect(socketChannel.socket()))
               {
                  throw new IOException("Failed to protect socket.");
               }

               // acknowledge the SYN
               int ackNum=seqNumber+1;
               stream=new TCPStream(dataUsageManager,streamKey,socketChannel,1,
                            maxSegSize,windowScale,
                            ackNum,window);

               tcp.put(stream.socketId,stream);
            }
            catch(IOException e)
            {
               Log.w(LOG_TAG,"Failed to create socket: "+e.getMessage(),e);

               kill(stream);

               if(socketChannel!=null)
               {
                  try
                  {
                     socketChannel.close();
                  }
                  catch(IOException ce)
                  {
                  }
               }

               // The reset acknowledges the SYN and any payload that came with it.
               context.sendRstAckUp(socketId,0,
                          (seqNumber+1)+packetBuffer.remaining());
               return;
            }
         }

         // Hand the stream over to the WAN thread
         Selector selector=null;
         // The selector and WAN thread are created on demand; a thread that has exited is replaced
         // by a new one.
         synchronized(incomingLock)
         {
            try
            {
               if(incomingSelector==null)
                  incomingSelector=SelectorProvider.provider().openSelector();

               if((incomingThread==null) ||
                  (!incomingThread.isAlive()))
               {
                  incomingThread=new TCPWANThread(this);
                  incomingThread.start();
               }

               newStreams.add(stream);
               selector=incomingSelector;
            }
            catch(IOException e)
            {
               Log.w(LOG_TAG,"Failed to create selector: "+e.getMessage(),e);
               // Tears everything down, including this stream, which is already in tcp but was not
               // queued.
               close();
            }
         }

         // The wakeup makes a blocked select return, so the next pass of incomingTCP registers the
         // queued stream.
         if(selector!=null)
            selector.wakeup();
      }
      else // Not an open
      {
         TCPStream stream;
         synchronized(tcp)
         {
            stream=tcp.get(socketId);
         }
         
         // A segment for an unknown connection is answered with a reset.
         if(stream==null)
         {
            invalidOutgoing(context,
                        socketId,
                        packetBuffer,
                        seqNumber,
                        ackNumber,
                        tcpFlags);
            return;
         }

         boolean killStream=false;

         // A plain ACK, possibly carrying payload.
         if(tcpFlags==TCPIPConstants.TCP_ACK)
         {
            try
            {
               killStream=stream.outgoingACK(context,
                               seqNumber,
                               ackNumber,
                               window,
                               packetBuffer);
            }
            catch(IOException e)
            {
               Log.w(LOG_TAG,"Failed to process message on "+stream.socketId+": "+e.getMessage());
               killStream=true;
            }
         }
         else if(tcpFlags==17)   // FIN + ACK
         {
            try
            {
               killStream=stream.outgoingFINACK(context,
                                  seqNumber,
                                  ackNumber,
                                  window,
                                  packetBuffer);
            }
            catch(IOException e)
            {
              Log.w(LOG_TAG,"Failed to process message on "+stream.socketId+": "+e.getMessage());
               killStream=true;
            }
         }
         else
         {
        	 // Any other mix on a live stream, such as a bare FIN or URG, is reset and the stream
        	 // is killed.
        	 invalidOutgoing(context,
                        socketId,
                        packetBuffer,
                        seqNumber,
                        ackNumber,
                        tcpFlags);
            killStream=true;
         }

         if(killStream)
         {
            kill(stream);
         }
      }
   }

   /**
    * If ACK is set, the reset is sent with ackNumber alone. Otherwise RST+ACK acknowledges
    * everything the segment took up: SYN and FIN count one each, then the payload. For example, a
    * SYN with seq 1000 and no payload is acknowledged with 1001.
    */
   private void invalidOutgoing(TUNContext context, 
                            SocketId socketId,
                            ByteBuffer packetBuffer,
                            int seqNumber,
                            int ackNumber,
                            int tcpFlags)
   {
      if((tcpFlags & TCPIPConstants.TCP_ACK)!=0)
      {
         context.sendRstUp(socketId,
                       ackNumber);
      }
      else
      {
         if((tcpFlags & TCPIPConstants.TCP_SYN)!=0)
         {
            seqNumber++;
         }

         if((tcpFlags & TCPIPConstants.TCP_FIN)!=0)
         {
            seqNumber++;
         }

         context.sendRstAckUp(socketId,
                           0,
                           seqNumber+packetBuffer.remaining());
      }
   }

   /**
    * Runs one pass of the WAN loop. It returns true to make the calling thread exit, and false to
    * go round again.
    */
   boolean incomingTCP(TCPWANThread incomingThread_)
   {
      Selector selector;
      synchronized(incomingLock)
      {
         selector=incomingSelector;
         if(selector==null)
         {
            // Shutting down
            return true;
         }
         else if(incomingThread_!=incomingThread)
         {
            // We have lost control to another select thread
            return true;
         }

         // Add new connections while we are here..
         while(!newStreams.isEmpty())
         {
            TCPStream newStream=newStreams.removeFirst();
            try
            {
               // A stream that cannot be started is removed from tcp and the app is sent a reset
               // through the WAN context.
               newStream.start(selector);
            }
            catch(IOException e)
            {
              Log.e(LOG_TAG,"Connection initialisation failed on "+newStream.socketId+":"+e.getMessage());
               kill(newStream);
               newStream.sendRstAckUp(wanContext);
            }
         }
      }

      // Holding this for the whole pass makes close() wait until the pass ends before it closes
      // the selector.
      synchronized(incomingBuffer)
      {
         // close() may have closed the selector since it was taken above
         if(!selector.isOpen())
         {
            return true;
         }

         // Check TCP streams
         try
         {
            // The 10 second timeout lets the loop check for shutdown even without a wakeup. A
            // failed select is logged, and the keys it left selected are still handled.
            selector.select(10000);
         }
         catch(Exception e)
         {
            Log.e(LOG_TAG,"Select failed: "+e.getMessage(), e);
         }

         int anySelected=0;
         Set<SelectionKey> selectedKeys = selector.selectedKeys();
         for(SelectionKey key : selectedKeys)
         {
            anySelected++;
            
            TCPStream stream=(TCPStream)key.attachment();
            // A cancelled key or a closed channel means the stream is finished.
            if(!key.isValid())
            {
               kill(stream);
            }
            else
            {
               try
               {
                  boolean killStream=false;
                  int readyOps=key.readyOps();
                  
                  if(readyOps==0)
                  {
                     continue;
                  }
                  
                  if((readyOps & SelectionKey.OP_CONNECT)!=0)
                  {
                     killStream=
                               stream.processWANConnectable(wanContext);
                  }

                  if((readyOps & SelectionKey.OP_READ)!=0)
                  {
                     killStream=
                               stream.processWANReadable(wanContext,
                                             incomingBuffer);
                  }

                  if(killStream)
                  {
                     kill(stream);
                  }
               }
               catch(Exception e)
               {
                  kill(stream);
               }
            }
         }

         // The selector never empties this set itself, so clearing it keeps handled keys from
         // coming back on the next pass.
         selectedKeys.clear();

         // An interrupt makes select return at once and leaves the flag set. Clearing it here
         // stops the loop from spinning without blocking.
         if(anySelected==0)
         {
            // Clear any pending interrupt
            Thread.interrupted();
         }
      }

      // next
      return false;
   }

   /**
    * Clearing the selector and thread first makes the WAN thread exit at the start of its next
    * pass. Streams are closed but no reset is sent to the app.
    */
   void close()
   {
      Selector selector;
      synchronized(incomingLock)
      {
         selector=incomingSelector;
         incomingSelector=null;
         incomingThread=null;

         for(TCPStream stream : newStreams)
         {
            stream.close();
         }
         newStreams.clear();

         synchronized(tcp)
         {
            for(TCPStream stream : tcp.values())
            {
               stream.close();
            }

            tcp.clear();
         }
      }

      // The wakeup ends a blocked select; taking incomingBuffer then waits for that pass to finish
      // before the selector is closed.
      if(selector!=null)
      {
         // Wake the WAN thread and wait for its current pass to finish before closing
         selector.wakeup();
         synchronized(incomingBuffer)
         {
            try
            {
               selector.close();
            }
            catch(IOException e)
            {
            }
         }
      }
   }

   /**
    * Takes and clears the streams under each lock in turn, then closes them and resets the app
    * outside the locks, so every open connection is dropped.
    */
   void connectivityChanged()
   {
      ArrayList<TCPStream> killStreams;
      synchronized(tcp)
      {
         killStreams=new ArrayList<TCPStream>(tcp.values());
         tcp.clear();
      }

      synchronized(incomingLock)
      {
         killStreams.addAll(newStreams);
         newStreams.clear();
      }

      Log.i(LOG_TAG,"Kill all: "+killStreams.size()+" TCP streams");

      for(TCPStream stream : killStreams)
      {
         stream.close();
         stream.sendRstAckUp(wanContext);
      }
   }

   /**
    * Tolerates null. The stream is closed before it leaves the map, and it is removed by its own
    * key.
    */
   private void kill(TCPStream stream)
   {
      if(stream==null)
      {
         return;
      }

      stream.close();

      synchronized(tcp)
      {
         tcp.remove(stream.socketId);
      }
   }
}

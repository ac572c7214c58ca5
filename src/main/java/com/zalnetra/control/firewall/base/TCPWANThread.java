/*
 * Daemon thread that runs incomingTCP passes until one returns true, on shutdown or when a newer
 * thread replaces it.
 */
package com.zalnetra.control.firewall.base;

public final class TCPWANThread extends Thread
{
   private final TCPStreams tcpStreams;

   TCPWANThread(TCPStreams tcpStreams)
   {
      super("TCPWANThread");
      this.tcpStreams=tcpStreams;
      setDaemon(true);
   }

   @Override 
   public void run()
   {
      while(true)
      {
         if(tcpStreams.incomingTCP(this))
         {
            break;
         }
      }
   }
}

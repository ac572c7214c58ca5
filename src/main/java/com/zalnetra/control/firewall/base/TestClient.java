/*
 * Loopback check for a relay. Over one connection it runs eight rounds: each writes a 4096-byte
 * block tagged with an even pattern and reads back exactly 4096 bytes, which must carry the same
 * layout with pattern|1. An echo peer that sets the low pattern bit passes every round. An I/O
 * failure is logged with its round, and the socket is always closed.
 */
package com.zalnetra.control.firewall.base;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A test client which writes patterned blocks over one connection and checks the replies
 */
public class TestClient
{
   public static final int ROUNDS = 8;

   private final String address;
   private final int port;

   public TestClient(String address, int port)
   {
      this.address = address;
      this.port = port;
   }

   public static void main(String[] args)
   {
      // Expects the address and port as the first two arguments.
      TestClient client = new TestClient(args[0], Integer.parseInt(args[1]));
      client.run();
   }

   public void run()
   {
      int round = 0;
      byte[] buffer = new byte[4096];
      Socket socket = new Socket();
      try
      {
         socket.connect(new InetSocketAddress(address, port));

         for(round = 0; round < ROUNDS; round++)
         {
            Log.i("TCLIENT",
               "Connection " + socket.getLocalSocketAddress() + " round " + round +
               ": writing...");
            // Even patterns go out and odd ones are expected back. Round 3 sends 6 and expects 7.
            // Round 7 gives 15, the largest value that fits in the 4 high bits.
            int pattern = round << 1;
            fillBuffer(pattern, buffer);
            socket.getOutputStream().write(buffer);

            Log.i("TCLIENT",
               "Connection " + socket.getLocalSocketAddress() + " round " +
               round + ": write OK, reading...");
            int done = 0;
            // A read may return only part of the block, so reading continues until all 4096 bytes
            // arrive. End of stream before that counts as a failure.
            while(done < buffer.length)
            {
               int got = socket.getInputStream().read(buffer, done, buffer.length - done);
               if(got < 0)
               {
                  throw new IOException("Closed! read -> -1");
               }

               done += got;
            }

            pattern |= 1;
            // A mismatch throws IllegalStateException, which the IOException catch does not take.
            // It leaves run() once the finally block has closed the socket.
            checkBuffer(pattern, buffer);
            Log.i("TCLIENT",
               "Connection " + socket.getLocalSocketAddress() + " round " +
               round + ": reading OK");
         }

         Log.i("TCLIENT", "Connection " + socket.getLocalSocketAddress() + ": done OK");
      }
      catch(IOException e)
      {
         Log.e("TCLIENT",
            "Connection " + socket.getLocalSocketAddress() + " round " +
            round + ": " + e.getMessage(), e);
      }
      finally
      {
         try
         {
            socket.close();
            Log.i("TCLIENT", "Connection " + socket.getLocalSocketAddress() + ": closed OK");
         }
         catch(IOException e)
         {
         }
      }
   }

   /**
    * Each 16-bit big-endian word is (pattern << 12) | word index. For pattern 6, the word at byte
    * 10 has index 5 and reads 0x6005. A 4096-byte buffer has at most index 2047, so the index
    * never reaches the pattern bits.
    */
   public static void fillBuffer(int pattern, byte[] buffer)
   {
      for(int at = 0; at < buffer.length; at += 2)
      {
         int set=(pattern << 12) | (at>>1);
         buffer[at  ] = (byte)(set >> 8);
         buffer[at+1] = (byte)set;
      }
   }

   public static void checkBuffer(int pattern, byte[] buffer)
   {
      for(int at = 0; at < buffer.length; at += 2)
      {
         // Masking to 16 bits matches the two bytes fillBuffer kept, even when pattern << 12 is
         // wider. The message reports the pattern under the label "round".
         int expected=((pattern << 12) | (at>>1)) & 65535;
         int value=((buffer[at] & 255) << 8) | (buffer[at+1] & 255);
         if(expected != value)
         {
            throw new IllegalStateException(
               "At round " + pattern + " index " + at + ", expected 0x" +
               Integer.toHexString(expected) + " got 0x" +
               Integer.toHexString(value));
         }
      }
   }
}

/*
 * Writes a wall delta and a SavedPeriodsUsage as the compact binary format that
 * DataPolicyUsageFileReader decodes. add writes a 16-byte header, then walks PERIOD_CAPACITY ring
 * slots starting after lastPeriodIndex and wrapping, so slot lastPeriodIndex is emitted last. A
 * slot whose values are both zero becomes a single zero byte. Any other slot becomes a flags byte,
 * a length map byte and one 8-byte long per value above zero.
 */
package com.zalnetra.control.firewall.data.common.policyusage;

import com.zalnetra.control.firewall.base.datamanager.SavedPeriodsUsage;
import com.zalnetra.control.firewall.data.common.file.ZalnetraBinaryFileWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

public class DataPolicyUsageFileWriter extends ZalnetraBinaryFileWriter
{
   // file type magic written at the start of the file
   static final int MAGIC_VALUE             = 0x50553130;  // PU10

   public DataPolicyUsageFileWriter()
   {
      super(new Deflater(), Deflater.DEFAULT_COMPRESSION);
   }

   /**
    * Writes MAGIC_VALUE, the value DataPolicyUsageFileReader lists as its expected file type.
    */
   public void open(OutputStream os) throws IOException
   {
      begin(MAGIC_VALUE, os);
   }

   public void add(long wallDelta, SavedPeriodsUsage sysAndUser) throws IOException
   {
      try
      {
         ensureRemaining(16);
         putLong(wallDelta);
         if (sysAndUser != null)
         {
            // The count written is half the data array length, two longs per period, while the
            // loop below emits PERIOD_CAPACITY records.
            final int validCount = sysAndUser.data.length/2;
            putInt(validCount);
            putInt(sysAndUser.lastPeriodId);

            int index = (sysAndUser.lastPeriodIndex + 1);

            for (int i=0; i<SavedPeriodsUsage.PERIOD_CAPACITY; i++)
            {
               if (index >= SavedPeriodsUsage.PERIOD_CAPACITY)
                  index = 0;

               final long s = sysAndUser.data[index*2];
               final long u = sysAndUser.data[index*2 + 1];

               if (s != 0 || u != 0)
               {
                  byte flags = 0;
                  byte bits = 0;
                  // flags byte and length map byte
                  int length = 2;
                  // Bit 6 marks the first value and bit 5 the second. The first value present
                  // takes the map's high nibble, so when only u is above zero its nibble moves to
                  // the high half. Nibble 7 reads as 8 bytes; s = 5 and u = 3 give flags 0x60, map
                  // 0x77 and 18 bytes in all.
                  if (s > 0)
                  {
                     flags  |= (1<<6);
                     bits   |= (7<<4);
                     length += 8;
                     if (u > 0)
                     {
                        flags  |= (1<<5);
                        bits   |= 7;
                        length += 8;
                     }
                  }
                  else if (u > 0)
                  {
                     flags  |= (1<<5);
                     bits   |= (7<<4);
                     length += 8;
                  }

                  ensureRemaining(length);

                  putByte(flags);
                  putByte(bits);

                  if (s > 0)
                     putLong(s);
                  if (u > 0)
                     putLong(u);
               }
               else
               {
                  ensureRemaining(1);
                  putByte((byte)0);
               }

               index++;
            }
         }
         else
         {
            // A null usage writes a count and period ID of 0, so the reader reads no records and
            // sets lastPeriodIndex to -1.
            putInt(0);
            putInt(0);
         }

         flush();
      }
      catch (IOException e)
      {
         throw e;
      }
   }

   /**
    * Close the file.
    *
    * @throws IOException if an io error occurs.
    */
   public void closeFile() throws IOException
   {
      end();
   }
}

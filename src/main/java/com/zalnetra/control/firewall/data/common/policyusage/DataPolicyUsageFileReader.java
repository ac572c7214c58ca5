/*
 * Reads a usage file produced by DataPolicyUsageFileWriter back into a SavedPeriodsUsage. read
 * expects a 16-byte header of wall delta, period count and last period ID. This is followed by one
 * variable-length record per period holding up to two values, and the wall delta is kept for
 * getWallDelta. An empty body zeroes the usage data instead of failing.
 */
package com.zalnetra.control.firewall.data.common.policyusage;

import com.zalnetra.control.firewall.base.datamanager.SavedPeriodsUsage;
import com.zalnetra.control.firewall.data.common.file.ZalnetraBinaryFileReader;

import java.io.IOException;
import java.io.InputStream;

public class DataPolicyUsageFileReader extends ZalnetraBinaryFileReader
{
   private static final ZalnetraFileType[] EXPECTED_MAGIC = {
      new ZalnetraFileType(DataPolicyUsageFileWriter.MAGIC_VALUE),
   };

   @Override
   protected ZalnetraFileType[] getExpectedMagic() {return EXPECTED_MAGIC;}

   private long wallDelta;

   public void read(InputStream inputStream, SavedPeriodsUsage savedUsage) throws IOException
   {
      wallDelta = 0;

      super.open(inputStream);

      // an empty body means no usage was saved
      optional(16);
      // With no body only the data array is cleared; lastPeriodId and lastPeriodIndex keep their
      // previous values.
      if (remaining() == 0)
      {
         for (int i=0; i<savedUsage.data.length; i++)
            savedUsage.data[i] = 0;

         return;
      }
      else if (remaining() < 16)
      {
         throw new IOException("Truncated file");
      }

      wallDelta = getLong();

      final int validCount = getInt();

      final int lastPeriodId = getInt();

      int i;

      for (i=0; i<validCount; i++)
      {
         require(1);
         final byte flags = getByte();
         byte map = 0;
         int mapNibble = -4;

         // Set flag bits take their lengths from nibbles of a map byte, high nibble first, and a
         // fresh map byte is read every second set bit. Bit 6 fills data[2i] and bit 5 fills
         // data[2i+1]. With flags 0x60 and map 0x77 both nibbles are 7, so two 8-byte big-endian
         // values are read.
         for (int z=7; z>=0; z--)
         {
            if ((flags & (1<<z)) != 0)
            {
               if (mapNibble < 0)
               {
                  mapNibble = 4;
                  require(1);
                  map = getByte();
               }

               final long l = (map >> mapNibble);
               mapNibble = mapNibble - 4;

               // Masking with 0x0f drops the sign extension from shifting a byte, so a nibble n
               // always means n + 1 bytes.
               final int add = 1+(int)(l&0x0f);
               require(add);

               long current = 0;
               for (int d=0; d<add; d++)
               {
                  current = (current << 8) | (getByte() & 0xff);
               }

               savedUsage.data[2*i + (6-z)] = current;
            }
            else if (z==(6)||z==(5))
            {
               savedUsage.data[2*i + (6-z)] = 0;
            }
         }
      }

      savedUsage.lastPeriodId = lastPeriodId;
      // Records are stored from index 0 in read order, so the last one read sits at validCount -
      // 1; with a count of 0 this becomes -1.
      savedUsage.lastPeriodIndex = (validCount - 1);


      // clear the periods not present in the file
      for (; i<SavedPeriodsUsage.PERIOD_CAPACITY; i++)
      {
         savedUsage.data[i*2  ] = 0;
         savedUsage.data[i*2+1] = 0;
      }
   }

   public long getWallDelta()
   {
      return wallDelta;
   }
}

/*
 * Checks that MDMCommandsWriter output reads back through MDMCommandsParser for each command used
 * here, and that a hand-written command tag with an unknown id gives a null command but still
 * yields its counter.
 */
package com.zalnetra.control.firewall.data.mdm;

import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFileWriter;
import com.zalnetra.util.crypto.AuthHash;
import com.zalnetra.util.xfer.BinaryCoder;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MDMCommandsTest {

    @Test
    public void writtenCommandsAreReadBack() throws Exception {
        // The counter is larger than any int, so a field cut down to 32 bits would fail the check.
        long counter = 1700000000123L;
        for (MDMCommand command : new MDMCommand[] { MDMCommand.LOCK, MDMCommand.WIPE, MDMCommand.BUZZ }) {
            // The hash covers the key, the command and the counter, and it must come back byte for
            // byte.
            byte[] hash = AuthHash.hash("device-key", command, counter);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new MDMCommandsWriter().create(out, command, counter, hash);

            MDMCommandsParser parser = new MDMCommandsParser();
            parser.read(new ByteArrayInputStream(out.toByteArray()));
            assertEquals(command, parser.getCommand());
            assertEquals(counter, parser.getCounter());
            assertArrayEquals(hash, parser.getDeviceAuthHash());
        }
    }

    @Test
    public void unknownIdGivesNoCommand() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedBinaryFileWriter writer = new TaggedBinaryFileWriter();
        // The file uses the same magic number that the parser expects, so only the tag content
        // differs from a normal file.
        writer.open(out, 1415983585);
        writer.startTag(30, 3);
        BinaryCoder.encodeUInt(writer.getBuffer(), 0);
        // 99 is the command id, and no MDMCommand maps to it.
        BinaryCoder.encodeUInt(writer.getBuffer(), 99);
        BinaryCoder.encodeLong(writer.getBuffer(), 1);
        writer.close();

        MDMCommandsParser parser = new MDMCommandsParser();
        parser.read(new ByteArrayInputStream(out.toByteArray()));
        assertNull(parser.getCommand());
        // The counter is still read after the unknown id.
        assertEquals(1, parser.getCounter());
    }
}

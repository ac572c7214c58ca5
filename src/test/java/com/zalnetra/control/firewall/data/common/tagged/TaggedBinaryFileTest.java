package com.zalnetra.control.firewall.data.common.tagged;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TaggedBinaryFileTest {
    private static final int MAGIC = 1415983585;

    /** Every event up to the end of the file: "id:length" for a start, "/" for an end, "." at the end. */
    private static String events(byte[] file) throws Exception {
        TaggedBinaryFilePullParser parser = new TaggedBinaryFilePullParser();
        parser.read(new ByteArrayInputStream(file), MAGIC);
        StringBuilder result = new StringBuilder();
        for (int event = parser.next(); event != TaggedBinaryFilePullParser.END_FILE; event = parser.next()) {
            result.append(event == TaggedBinaryFilePullParser.START_TAG
                    ? parser.getTagId() + ":" + parser.getTagBuffer().remaining() + " " : "/ ");
        }
        return result.append(".").toString();
    }

    private static byte[] withMagic(int... body) {
        byte[] file = new byte[4 + body.length];
        file[0] = 0x54; file[1] = 0x66; file[2] = 0x31; file[3] = (byte) 0xE1;
        for (int i = 0; i < body.length; i++) {
            file[4 + i] = (byte) body[i];
        }
        return file;
    }

    @Test
    public void nestedTagsRoundTripWithEveryHeaderSize() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedBinaryFileWriter writer = new TaggedBinaryFileWriter();
        writer.open(out, MAGIC);
        writer.startTag(127, 1);
        writer.getBuffer().put((byte) 5);
        writer.startTag(2, 0);
        writer.getBuffer().put(new byte[300]);
        writer.endTag(false);
        writer.startTag(31, 0);
        writer.addStringTag(1, "x");
        // close() ends the two tags still open with one close-all marker
        writer.close();

        assertEquals("127:1 2:300 / 31:0 1:1 / / / .", events(out.toByteArray()));
    }

    @Test(timeout = 10000)
    public void aStringCutInsideASurrogatePairIsWrittenWithoutTheHalfCharacter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedBinaryFileWriter writer = new TaggedBinaryFileWriter();
        writer.open(out, MAGIC);
        // Cut to 256 chars, the string ends in the first half of the emoji
        writer.addStringTag(1, "a".repeat(255) + "\uD83D\uDE00");
        writer.close();

        assertEquals("1:255 / .", events(out.toByteArray()));
    }

    @Test
    public void badMagicIsRefused() throws Exception {
        try {
            events(new byte[] { 0x54, 0x66 });
            fail();
        } catch (EOFException expected) {
        }
        try {
            events(new byte[] { 0x54, 0x66, 0x31, 0x00 });
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void malformedTagsAreInvalid() throws Exception {
        int[][] bodies = {
                { 0x0D, 1, 2 },          // tag 1 of 5 bytes, only 2 follow
                { 0x48 },                // extended header with no second byte
                { 0x48, 0x80 },          // reserved bit in the second byte
                { 0x48, 0x40 },          // extended second byte with no third byte
                { 0x48, 0x40, 0x40 },    // third byte extended again
                { 0x80 },                // tag id 0 with sub-tags
                { 0x02 },                // tag id 0 with length 2
        };
        for (int[] body : bodies) {
            try {
                events(withMagic(body));
                fail(Arrays.toString(body));
            } catch (InvalidTaggedBinaryFileException expected) {
            }
        }
    }
}

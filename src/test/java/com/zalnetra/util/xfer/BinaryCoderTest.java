/*
 * Round-trips BinaryCoder's variable-length integer encodings through both ByteBuffers and
 * streams, and checks that the size functions match the bytes written. The unsigned and signed
 * forms are written back to back and read back in the same order. A fixed byte layout for three
 * values and one zigzag mapping are checked exactly. Truncated input must end in
 * BufferUnderflowException from a buffer and IOException from a stream.
 */
package com.zalnetra.util.xfer;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class BinaryCoderTest {
    /**
     * The values cover zero, both signs, both extremes, and neighbours such as 127 and 128 or -64
     * and -65, where the encoded size may change.
     */
    private static final int[] INTS = { 0, 1, 127, 128, 300, -1, -64, -65, Integer.MAX_VALUE, Integer.MIN_VALUE };
    private static final long[] LONGS = { 0, 128, -1, 1L << 56, Long.MAX_VALUE, Long.MIN_VALUE };

    @Test
    public void intsRoundTripThroughBuffersAndStreams() throws IOException {
        for (int v : INTS) {
            // Room for two encodings at the largest size, since the value is written both as
            // unsigned and as signed.
            ByteBuffer buffer = ByteBuffer.allocate(BinaryCoder.MAX_INT_ENCODED_SIZE * 2);
            BinaryCoder.encodeUInt(buffer, v);
            // After each write, the buffer position must equal the size the matching size function
            // predicts.
            assertEquals(BinaryCoder.encodeUIntSize(v), buffer.position());
            BinaryCoder.encodeInt(buffer, v);
            assertEquals(BinaryCoder.encodeUIntSize(v) + BinaryCoder.encodeIntSize(v), buffer.position());
            // Flip turns the written bytes into the readable range, so the decodes read them in
            // the order they were written.
            buffer.flip();
            assertEquals(v, BinaryCoder.decodeUInt(buffer));
            assertEquals(v, BinaryCoder.decodeInt(buffer));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BinaryCoder.encodeUInt(out, v);
            BinaryCoder.encodeInt(out, v);
            // Stream and buffer encodings must give identical bytes.
            assertArrayEquals(Arrays.copyOf(buffer.array(), buffer.limit()), out.toByteArray());
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            assertEquals(v, BinaryCoder.decodeUInt(in));
            assertEquals(v, BinaryCoder.decodeInt(in));
        }
    }

    @Test
    public void longsRoundTripThroughBuffersAndStreams() throws IOException {
        for (long v : LONGS) {
            // Twenty bytes are enough for the two long encodings written here.
            ByteBuffer buffer = ByteBuffer.allocate(20);
            BinaryCoder.encodeULong(buffer, v);
            assertEquals(BinaryCoder.encodeULongSize(v), buffer.position());
            BinaryCoder.encodeLong(buffer, v);
            assertEquals(BinaryCoder.encodeULongSize(v) + BinaryCoder.encodeLongSize(v), buffer.position());
            buffer.flip();
            assertEquals(v, BinaryCoder.decodeULong(buffer));
            assertEquals(v, BinaryCoder.decodeLong(buffer));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BinaryCoder.encodeULong(out, v);
            BinaryCoder.encodeLong(out, v);
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            assertEquals(v, BinaryCoder.decodeULong(in));
            assertEquals(v, BinaryCoder.decodeLong(in));
        }
    }

    @Test
    public void encodingLayout() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        BinaryCoder.encodeUInt(buffer, 300);
        BinaryCoder.encodeUInt(buffer, -1);
        BinaryCoder.encodeInt(buffer, -1);
        assertArrayEquals(new byte[] { 0x02, (byte) 0xAC, 0x0F, 0x7F, 0x7F, 0x7F, (byte) 0xFF, (byte) 0x81 },
                Arrays.copyOf(buffer.array(), buffer.position()));
        // -3 maps to 5, as in the usual zigzag mapping: (-3 << 1) ^ (-3 >> 31) = -6 ^ -1 = 5.
        assertEquals(5, ZigZagUtils.encodeZigZag(-3));
    }

    @Test
    public void truncatedValuesAreRefused() {
        // The input ends before the value is complete.
        byte[] truncated = { 0x02, 0x7F };
        try {
            // A buffer runs out and throws BufferUnderflowException.
            BinaryCoder.decodeUInt(ByteBuffer.wrap(truncated));
            fail();
        } catch (BufferUnderflowException expected) {
        }
        try {
            // A stream hits its end and throws IOException, and the long decoder does the same.
            BinaryCoder.decodeUInt(new ByteArrayInputStream(truncated));
            fail();
        } catch (IOException expected) {
        }
        try {
            BinaryCoder.decodeULong(new ByteArrayInputStream(truncated));
            fail();
        } catch (IOException expected) {
        }
    }
}

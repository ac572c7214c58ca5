package com.zalnetra.util.xfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Utility class to encode/decode primitive values into/from binary streams.
 * <p>
 * Values are written as groups of 7 bits, most significant group first; the
 * last byte of a value carries the end marker bit.
 */
public final class BinaryCoder
{
    /**
     * Maximum number of bytes to represent an int value
     */
    public static final int MAX_INT_ENCODED_SIZE = 5;

    /**
     * Maximum number of bytes to represent a long value
     */
    public static final int MAX_LONG_ENCODED_SIZE = 10;

    /**
     * Number of bits shifted to get at next 7 bits
     */
    private final static int SHIFT = 7;

    /**
     * The end marker flag (2^SHIFT): if this bit is set then it indicates
     * that there are no more bytes to come after this one in the currently
     * encoded value.
     */
    private final static int END_MARKER = 0x80;

    /**
     * The complement of the end marker flag
     */
    private final static int BYTE_MASK = END_MARKER - 1;

    //--------------------------------------------------------------------------

    private BinaryCoder()
    {
        // hide constructor
    }

    //--------------------------------------------------------------------------
    // 32 Bit Integers
    //--------------------------------------------------------------------------

    /**
     * Loop through a 32-bit int and encode into buffer
     */
    private static int encInt(ByteBuffer buf, int zigzagInteger)
    {
        // Big-endian 7-bit groups with leading zero groups dropped; only the last byte has
        // END_MARKER set. For example 300 (2*128 + 44) is written as 0x02, 0xAC. Shifts run 28,
        // 21, 14, 7; the top group at 28 holds only 4 bits, so at most 5 bytes are written.
        int njs = 0; // number of additional bytes used for encoding
        for (int shift = (MAX_INT_ENCODED_SIZE - 1) * SHIFT;
                shift > 0; shift -= SHIFT)
        {
            // strip next 7 bits from the integer
            final int nextbyte = ((zigzagInteger >>> shift) & BYTE_MASK);
            // Leading zero groups are skipped, but once one byte has been written, zero groups in
            // the middle must still be written or the decoder would misplace the lower bits.
            if (nextbyte == 0 && njs == 0)
                continue;

            // The value is at most 0x7F, so the high bit stays clear and marks "more bytes
            // follow".
            buf.put((byte) nextbyte);
            ++njs;
        }
        // always need to use at least 1 byte
        buf.put((byte) (zigzagInteger & BYTE_MASK | END_MARKER));
        // Total bytes written; encIntSize must return the same count for the same input.
        return njs + 1;
    }

    /**
     * Loop through a 32-bit int and encode into stream
     */
    private static int encInt(OutputStream os, int zigzagInteger)
            throws IOException
    {
        // Same layout as the ByteBuffer variant; the two must stay byte-for-byte identical.
        int njs = 0; // number of additional bytes used for encoding
        for (int shift = (MAX_INT_ENCODED_SIZE - 1) * SHIFT;
                shift > 0; shift -= SHIFT)
        {
            // strip next 7 bits from the integer
            final int nextbyte = ((zigzagInteger >>> shift) & BYTE_MASK);
            if (nextbyte == 0 && njs == 0)
                continue;

            os.write(nextbyte);
            ++njs;
        }
        // always need to use at least 1 byte
        os.write(zigzagInteger & BYTE_MASK | END_MARKER);
        return njs + 1;
    }

    /**
     * Get the encoded size of an unsigned int
     */
    public static int encodeUIntSize(int integer)
    {
        // Unsigned reading means a negative int has its top bits set and always takes 5 bytes,
        // e.g. -1 gives 0x0F, 0x7F, 0x7F, 0x7F, 0xFF.
        return encIntSize(integer);
    }

    /**
     * Encode an unsigned 32-bit int into the buffer
     */
    public static void encodeUInt(ByteBuffer buf, int integer)
    {
        encInt(buf, integer);
    }

    /**
     * Encode an unsigned 32-bit int into the stream
     */
    public static void encodeUInt(OutputStream os, int integer)
            throws IOException
    {
        encInt(os, integer);
    }

    //--------------------------------------------------------------------------

    /**
     * Get the encoded size of a signed int
     */
    public static int encodeIntSize(int signedInteger)
    {
        // ZigZag first, so small negatives stay short: -1 maps to 1 and takes a single byte.
        return encIntSize(ZigZagUtils.encodeZigZag(signedInteger));
    }

    /**
     * Encode a signed int into the buffer
     */
    public static void encodeInt(ByteBuffer buf, int signedInteger)
    {
        encInt(buf, ZigZagUtils.encodeZigZag(signedInteger));
    }

    /**
     * Encode a signed int into the stream
     */
    public static void encodeInt(OutputStream os, int signedInteger)
            throws IOException
    {
        encInt(os, ZigZagUtils.encodeZigZag(signedInteger));
    }

    //--------------------------------------------------------------------------

    /**
     * Loop through the buffer, decoding 7 bits per byte, until end marker is
     * found and return resultant 32-bit int value.
     */
    private static int decInt(final ByteBuffer buf)
    {
        // extract current byte
        int value = buf.get();
        // get() returns a signed byte, so a negative value means the END_MARKER bit is set and
        // this single byte is the whole value.
        if (value < 0)
            return value & BYTE_MASK;

        // No length limit: this loops until a marked byte arrives and throws
        // BufferUnderflowException if the buffer runs out first.
        while (true)
        {
            // make space in result for next 7-bit group
            final int shifted = value << SHIFT;
            final byte nextbyte = buf.get();

            // test if this is the last byte, signaled by high bit being set
            if (nextbyte < 0)
                return (nextbyte & BYTE_MASK) | shifted;

            // nextbyte is non-negative here, so the OR cannot sign-extend into the upper bits.
            value = shifted | nextbyte;
        }
    }

    /**
     * Loop through the stream, decoding 7 bits per byte, until end marker is
     * found and return resultant 32-bit int value.
     */
    private static int decInt(InputStream is) throws IOException
    {
        // read() gives 0..255 or -1 at end of stream, so unlike the buffer variant the end marker
        // is tested as >= END_MARKER rather than by sign.
        int value = 0;

        // extract current byte
        int nextbyte = is.read();

        while (nextbyte >= 0)
        {
            // test if this is the last byte, signaled by high bit being set
            if (nextbyte >= END_MARKER)
                return (nextbyte & BYTE_MASK) | value;

            // OR in the bits and make space in result for next 7-bit group
            value = (nextbyte | value) << SHIFT;

            // extract next byte
            nextbyte = is.read();
        }

        // The stream ended before a byte with END_MARKER was seen.
        throw new IOException("EOF");
    }

    /**
     * Decode an unsigned int value
     */
    public static int decodeUInt(ByteBuffer buf)
    {
        return decInt(buf);
    }

    /**
     * Decode an unsigned int value
     */
    public static int decodeUInt(InputStream is) throws IOException
    {
        return decInt(is);
    }

    //--------------------------------------------------------------------------

    /**
     * Decode a signed int value
     */
    public static int decodeInt(ByteBuffer buf)
    {
        return ZigZagUtils.decodeZigZag(decInt(buf));
    }

    /**
     * Decode a signed int value
     */
    public static int decodeInt(InputStream is) throws IOException
    {
        return ZigZagUtils.decodeZigZag(decInt(is));
    }

    //--------------------------------------------------------------------------
    // 64 Bit Integers
    //--------------------------------------------------------------------------

    /**
     * Loop through a 64-bit int and encode into buffer
     */
    private static int encLong(ByteBuffer buf, long zigzagInteger)
    {
        int njs = 0; // number of additional bytes used for encoding
        // Shifts run 63 down to 7; the group at 63 holds only the top bit of the long.
        for (int shift = (MAX_LONG_ENCODED_SIZE - 1) * SHIFT;
                shift > 0; shift -= SHIFT)
        {
            // strip next 7 bits from the integer
            final int nextbyte = ((int) (zigzagInteger >>> shift) & BYTE_MASK);
            if (nextbyte == 0 && njs == 0)
                continue;

            // Zero groups after the first written byte are kept so later groups stay in position.
            buf.put((byte) nextbyte);
            ++njs;
        }

        // always need to use at least 1 byte
        buf.put((byte) ((int) (zigzagInteger & BYTE_MASK) | END_MARKER));
        return njs + 1;
    }

    /**
     * Loop through a 64-bit int and encode into stream
     */
    private static int encLong(OutputStream os, long zigzagInteger)
            throws IOException
    {
        int njs = 0; // number of additional bytes used for encoding
        for (int shift = (MAX_LONG_ENCODED_SIZE - 1) * SHIFT;
                shift > 0; shift -= SHIFT)
        {
            // strip next 7 bits from the integer
            final int nextbyte = ((int) (zigzagInteger >>> shift) & BYTE_MASK);
            if (nextbyte == 0 && njs == 0)
                continue;

            os.write(nextbyte);
            ++njs;
        }

        // always need to use at least 1 byte
        os.write((int) (zigzagInteger & BYTE_MASK) | END_MARKER);
        return njs + 1;
    }

    /**
     * Get the encoded size of an unsigned long
     */
    public static int encodeULongSize(long integer)
    {
        return encLongSize(integer);
    }

    /**
     * Encode an unsigned 64-bit long into the buffer
     */
    public static void encodeULong(ByteBuffer buf, long integer)
    {
        encLong(buf, integer);
    }

    /**
     * Encode an unsigned 64-bit long into the stream
     */
    public static void encodeULong(OutputStream os, long integer)
            throws IOException
    {
        encLong(os, integer);
    }

    //--------------------------------------------------------------------------

    /**
     * Get the encoded size of a signed long
     */
    public static int encodeLongSize(long signedLong)
    {
        return encLongSize(ZigZagUtils.encodeZigZag(signedLong));
    }

    /**
     * Encode a signed long into the buffer
     */
    public static void encodeLong(ByteBuffer buf, long signedLong)
    {
        encLong(buf, ZigZagUtils.encodeZigZag(signedLong));
    }

    /**
     * Encode a signed long into the stream
     */
    public static void encodeLong(OutputStream os, long signedLong)
            throws IOException
    {
        encLong(os, ZigZagUtils.encodeZigZag(signedLong));
    }

    //--------------------------------------------------------------------------

    /**
     * Loop through the buffer, decoding 7 bits per byte, until end marker is
     * found and return resultant 64-bit long value
     */
    private static long decLong(ByteBuffer buf)
    {
        // Bytes are read as signed, so a non-negative value means END_MARKER is clear and more
        // bytes follow.
        long value = 0L;

        // extract current byte
        int nextbyte = buf.get();

        // continue while the high bit (end marker) is not set
        while (nextbyte >= 0)
        {
            // OR in the bits and make space in result for next 7-bit group
            value |= nextbyte;
            // The shift happens only after a continuation byte, so the final byte's 7 bits end up
            // in the lowest position.
            value <<= SHIFT;

            // extract next byte
            nextbyte = buf.get();
        }
        // OR in bits from final byte
        value |= (nextbyte & BYTE_MASK);

        return value;
    }

    /**
     * Loop through the stream, decoding 7 bits per byte, until end marker is
     * found and return resultant 64-bit long value
     */
    private static long decLong(InputStream is) throws IOException
    {
        long value = 0L;

        // extract current byte
        int nextbyte = is.read();

        // continue while the high bit (end marker) is not set
        while (nextbyte >= 0 && nextbyte < END_MARKER)
        {
            // OR in the bits and make space in result for next 7-bit group
            value |= nextbyte;
            value <<= SHIFT;

            // extract next byte
            nextbyte = is.read();
        }

        // Only -1 (end of stream) can leave the loop with a negative value.
        if (nextbyte < 0)
            throw new IOException("EOF");

        // OR in bits from final byte
        value |= (nextbyte & BYTE_MASK);

        return value;
    }

    /**
     * Decode an unsigned long value
     */
    public static long decodeULong(ByteBuffer buf)
    {
        return decLong(buf);
    }

    /**
     * Decode an unsigned long value
     */
    public static long decodeULong(InputStream is) throws IOException
    {
        return decLong(is);
    }

    //--------------------------------------------------------------------------

    /**
     * Decode a signed long value
     */
    public static long decodeLong(ByteBuffer buf)
    {
        return ZigZagUtils.decodeZigZag(decLong(buf));
    }

    /**
     * Decode a signed long value
     */
    public static long decodeLong(InputStream is) throws IOException
    {
        return ZigZagUtils.decodeZigZag(decLong(is));
    }

    //--------------------------------------------------------------------------
    // Helper methods
    //--------------------------------------------------------------------------

    /**
     * Get physical (32-bit int) size of the encoded value
     */
    private static int encIntSize(int zigzagInteger)
    {
        // Must mirror the loop in both encInt methods exactly, or size and written length will
        // disagree.
        int njs = 0; // number of additional bytes used for encoding
        for (int shift = (MAX_INT_ENCODED_SIZE - 1) * SHIFT;
                shift > 0; shift -= SHIFT)
        {
            // strip next 7 bits from the integer
            final int nextbyte = ((zigzagInteger >>> shift) & BYTE_MASK);
            if (nextbyte == 0 && njs == 0)
                continue;

            ++njs;
        }
        // always need to use at least 1 byte
        return njs + 1;
    }

    /**
     * Get physical (64-bit long) size of the encoded value
     */
    private static int encLongSize(long zigzagInteger)
    {
        // Must mirror the loop in both encLong methods exactly.
        int njs = 0; // number of additional bytes used for encoding
        for (int shift = (MAX_LONG_ENCODED_SIZE - 1) * SHIFT;
                shift > 0; shift -= SHIFT)
        {
            // strip next 7 bits from the integer
            final int nextbyte = ((int) (zigzagInteger >>> shift) & BYTE_MASK);
            if (nextbyte == 0 && njs == 0)
                continue;

            ++njs;
        }
        // always need to use at least 1 byte
        return njs + 1;
    }
}

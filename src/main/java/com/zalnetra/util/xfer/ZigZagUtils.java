package com.zalnetra.util.xfer;

/**
 * Utility class for ZigZag encoding/decoding
 */
public final class ZigZagUtils
{
    private ZigZagUtils()
    {
        // hide constructor
    }

    //--------------------------------------------------------------------------
    // ZigZag decoding
    //--------------------------------------------------------------------------

    /**
     * "ZigZag" decoding for 4-byte integers.
     */
    public static int decodeZigZag(final int zigZagInt)
    {
        // Inverse of encodeZigZag: -(z & 1) is all ones for odd inputs, flipping the halved value
        // back to negative. For example 5 gives 2 ^ -1 = -3.
        return (zigZagInt >>> 1) ^ -(zigZagInt & 1);
    }

    /**
     * "ZigZag" decoding for 8-byte longs.
     */
    public static long decodeZigZag(final long zigZagLong)
    {
        return (zigZagLong >>> 1) ^ -(zigZagLong & 1);
    }

    //--------------------------------------------------------------------------
    // ZigZag encoding
    //--------------------------------------------------------------------------

    /**
     * "ZigZag" encoding for 4-byte integers.
     * <pre>{@code
     * Decoded: 5  4  3  2  1  0  -1 -2 -3 -4 -5
     * Encoded: 10 8  6  4  2  0  1  3  5  7  9
     * }</pre>
     */
    public static int encodeZigZag(final int signedInt)
    {
        // The arithmetic shift gives all ones for negatives, so -3 becomes -1 ^ -6 = 5.
        // Integer.MIN_VALUE maps to all ones and still decodes back.
        return (signedInt >> 31) ^ (signedInt << 1);
    }

    /**
     * "ZigZag" encoding for 8-byte longs.
     */
    public static long encodeZigZag(final long signedLong)
    {
        // Same mapping for longs, using the sign from bit 63.
        return (signedLong >> 63) ^ (signedLong << 1);
    }
}

package com.zalnetra.control.firewall.data.common;

import java.nio.ByteBuffer;

/**
 * Utility methods for working with hexadecimal numbers.
 */
public final class HexUtils {
	/**
	 * This uses absolute get, so the buffer position is left unchanged. Only bytes from position
	 * to limit are shown.
	 */
	public static String toHexString(final ByteBuffer bb) {
		final StringBuilder sb = new StringBuilder();
		for (int i = bb.position(); i < bb.limit(); i++) {
			if (i > bb.position()) {
				sb.append(' ');
			}
			HexUtils.appendHexByte(sb, bb.get(i));
		}
		return sb.toString();
	}
	
	public static String toHexString(final byte[] buffer) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			HexUtils.appendHexByte(sb, buffer[i]);
		}
		return sb.toString();
	}
	
	public static String toHexStringNoSpaces(final byte[] buffer) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			appendHexByte(sb, buffer[i]);
		}
		return sb.toString();
	}
	
	
	/**
	 * Append a byte to a string in hexadecimal format, e.g. 1f, ed, ab.
	 * @param buffer The string builder.
	 * @param value The value to append.
	 */
	public static void appendHexByte(final StringBuilder buffer, final int value) {
		// value >> 4 carries sign bits for negative bytes, but appendHexDigit masks to the low
		// nibble, so byte -1 gives "ff".
		appendHexDigit(buffer, value >> 4);
		appendHexDigit(buffer, value);
	}
	
	
	/**
	 * Take a nibble (4-bit digit) and add it to hex digit to the end of a string.  Only the least
	 * significant nibble is used.
	 * @param buffer The string to add it to.
	 * @param nibble The nibble.
	 */
	private static void appendHexDigit(final StringBuilder buffer, final int nibble) {
		int digit = nibble & 0x0f;
		if (digit < 0x0a) {
			digit += '0';
		}
		else {
			digit += 'a' - 0x0a;
		}
		buffer.append((char)digit);
	}
	

	/**
	 * Append a long to a string in hexadecimal format, i.e. 00 - ff characters, padded to 16
	 * characters.
	 * @param buffer The string to append to.
	 * @param value The value to append.
	 */
	public static void appendHexLong(final StringBuilder buffer, final long value) {
		for (int i = 7; i >= 0; i--) {
			// Bytes are written most significant first, always 16 digits. For example 10 gives
			// "000000000000000a", and -1 gives sixteen 'f's.
			appendHexByte(buffer, (int)(value >> i * 8));
		}
	}
	
	
	/**
	 * Parse a long that was encoded by {@link #appendHexLong(StringBuilder, long)}.
	 * @param s The string to parse.
	 * @param offset The offset to start parsing at.
	 * @return The long value.
	 */
	public static long parseHexLong(final String s, final int offset) {
		long result = 0;
		int position = offset;
		for (int i = 0; i < 8; i++) {
			result <<= 8;
			// This reads 16 characters from offset and accepts either case. A short string throws
			// StringIndexOutOfBoundsException, and a non-hex character throws
			// NumberFormatException.
			result |= parseHexDigit(s, position) << 4 | parseHexDigit(s, position + 1);
			position += 2;
		}
		return result;
	}
	
	
	private static int parseHexDigit(final String s, final int position) {
		final char c = s.charAt(position);
		int result;
		if (c >= '0' && c <= '9') {
			result = c - '0';
		}
		else if (c >= 'a' && c <= 'f') {
			result = c - 'a' + 10;
		}
		else if (c >= 'A' && c <= 'F') {
			result = c - 'A' + 10;
		}
		else {
			throw new NumberFormatException("Unexpected digit: 0x" + Integer.toHexString(c));
		}
		return result;
	}
}

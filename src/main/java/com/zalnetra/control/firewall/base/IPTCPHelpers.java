/*
 * Formats packet bytes as lowercase two-digit hex separated by single spaces, so bytes 0x0A and
 * 0xFF give "0a ff". The ByteBuffer form reads with absolute gets, so the buffer's position is
 * left untouched.
 */
package com.zalnetra.control.firewall.base;

import java.nio.ByteBuffer;

public final class IPTCPHelpers
{
	public static String printRawPacket(final byte[] packet)
	{
		return printRawPacket(packet, 0, packet.length);
	}

	@SuppressWarnings("boxing")
	public static String printRawPacket(final byte[] packet, final int off, final int len)
	{
		if (len <= 0)
			return "";
		// The capacity is only a size hint taken from the whole array, not from len; it does not
		// limit the output.
		final StringBuilder sb = new StringBuilder(packet.length * 3 - 1);
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02x", packet[off + i] & 0xff));
		}
		return sb.toString();
	}

	@SuppressWarnings("boxing")
	public static String printRawPacket(final ByteBuffer packet)
	{
		if (packet.remaining() <= 0)
			return "";
		final StringBuilder sb = new StringBuilder(packet.remaining() * 3 - 1);
		for (int i = packet.position(); i < packet.limit(); i++)
		{
			if (i > packet.position())
				sb.append(' ');
			sb.append(String.format("%02x", packet.get(i) & 0xff));
		}
		return sb.toString();
	}
}

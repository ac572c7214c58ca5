/*
 * Writes an IPv4 or IPv6 header followed by a TCP, UDP or ICMP header into a ByteBuffer's backing
 * array, using the return addresses and ports of a SocketId. Each builder first fixes the header
 * length, then fills the IP header and then the transport header. The transport checksum adds the
 * SocketId's partial address and port sums to word sums of the header and payload, and
 * finishChecksum folds the total. Fixed-layout builders leave position 0 and limit at the packet
 * end. The zero-copy variants write the headers in front of payload already in the buffer and move
 * the position back to the IP start.
 */
package com.zalnetra.control.firewall.base;

import com.zalnetra.control.firewall.common.SocketId;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressWarnings({"nls", "unused", "boxing"})
public class IPTCPUDPEncoder
{
	// Also serves as the fixed IPv6 header length; IPv4 headers built here are 20 bytes with no
	// options.
	private static final int IP_HEADER_MAX_LENGTH = 40;
	// 80 bytes: room for the largest IP header, the 20-byte TCP header and 20 bytes of TCP
	// options.
	public static final int IP_TCP_HEADERS_MAX_LENGTH = IP_HEADER_MAX_LENGTH + 20 + 10 + 10;
	public static final int IP_UDP_HEADERS_MAX_LENGTH = IP_HEADER_MAX_LENGTH + 8;

	private static int getIPHeaderLength(final SocketId id)
	{
		return id.isIPv4() ? 20 : IP_HEADER_MAX_LENGTH;
	}

	private static void addIPHeader(final SocketId id, final byte[] packet, final int headers, final int proto)
	{
		addIPHeader(id, packet, 0, headers, proto);
	}

	private static void addIPHeader(final SocketId id, final byte[] packet, final int off, final int headers,
			final int proto)
	{
		if (id.isIPv4())
		{
			packet[off + 0] = (4 << 4) | 5; // header_length = 5 (32 bit words)
			packet[off + 1] = 0; // no TOS
			append16(packet, off + 2, headers);
			packet[off + 4] = 0;
			packet[off + 5] = 0; // ID
			packet[off + 6] = 0;
			packet[off + 7] = 0; // zero fragment
			packet[off + 8] = 64; // TTL
			packet[off + 9] = (byte) proto; // protocol
			id.getReturnIPs(packet, off + 12); // src & dst IP
			// Sums the header's 16-bit words. 0x4500 (version, length 5, TOS 0) plus 0x4000|proto
			// (TTL 64, protocol) gives proto|0x8500. The zero ID and fragment words add nothing.
			// Total length and the address words are added after that, so TCP starts from 0x8506.
			int checksum = (proto | 0x8500) + (headers & 0xFFFF) + id.getAddressesPartialChecksum();
			checksum = finishChecksum(checksum); // Checksum
			append16(packet, off + 10, checksum);
		}
		else
		{
			packet[off + 0] = 0x60; // 6 for IPv6
			packet[off + 1] = 0; // traffic class & flow label
			packet[off + 2] = 0;
			packet[off + 3] = 0;
			// headers counts the whole packet, so the 40-byte fixed header is subtracted to get
			// the payload length.
			append16(packet, off + 4, headers - IP_HEADER_MAX_LENGTH); // payload length
			packet[off + 6] = (byte) proto; // next header (protocol)
			packet[off + 7] = 16; // hop limit
			id.getReturnIPs(packet, off + 8);
		}
	}

	private static void createTCPHeader(final SocketId id, final byte[] packet, final int headers, final byte flags,
			final int seq, final int ack, final int window)
	{
		createTCPHeader(id, packet, id.isIPv4() ? 20 : IPTCPUDPEncoder.IP_HEADER_MAX_LENGTH, headers, flags, seq, ack,
				window, 0, 0);
	}

	private static void createTCPHeader(final SocketId id, final byte[] packet, final int off, final int headers,
			final byte flags, final int seq, final int ack, final int window, final int data, final int len)
	{
		// TCP header length in bytes, options included. It must be a multiple of 4, which pad
		// ensures, because the data-offset byte holds hlen/4 in its top nibble: 20 gives 0x50 and
		// 28 gives 0x70.
		final int hlen = (headers - off);
		id.getReturnPorts(packet, off); // src & dst port
		int p = off + 4;
		p = append32(packet, p, seq);
		p = append32(packet, p, ack);
		packet[off + 12] = (byte) (hlen << 2); // header length
		packet[off + 13] = flags;
		append16(packet, off + 14, window);
		packet[off + 16] = 0; // checksum place
		packet[off + 17] = 0;
		packet[off + 18] = 0;
		packet[off + 19] = 0;

		// pseudo header (TCP length & protocol, addresses), ports
		int checksum = hlen + 6 + id.getAddressesPartialChecksum() + id.getPortsPartialChecksum();
		// Adds the words from the sequence number to the end of the options, including the zeroed
		// checksum; the ports come from getPortsPartialChecksum instead, and the payload length
		// joins hlen as the pseudo-header TCP length below.
		for (p = off + 4; p < headers; p += 2)
			checksum += ((packet[p] & 0xff) << 8) | (packet[p + 1] & 0xff);

		if (len > 0)
			checksum += len + dataChecksum(packet, data, len);
		checksum = finishChecksum(checksum); // Checksum calculation
		append16(packet, off + 16, checksum);
	}

	// Writes the 10-byte timestamp option (kind 8, length 10, then the value and the recent value)
	// and returns the next write position; null writes nothing.
	private static int appendTimestamps(final byte[] packet, int p, final TCPTimestamp timestamps)
	{
		if (timestamps != null)
		{
			packet[p++] = 8;
			packet[p++] = 10;
			p = append32(packet, p, timestamps.getValue());
			p = append32(packet, p, timestamps.getTsRecent());
		}
		return p;
	}

	// Fills with NOP option bytes (1) up to the next 4-byte boundary, so 43 becomes 44 and 47
	// becomes 48.
	private static int pad(final byte[] packet, int p)
	{
		while ((p & 3) != 0)
			packet[p++] = 1;
		return p;
	}

	// Options are written first because their padded end sets the header length that both header
	// writers and the TCP checksum use. For IPv4 with an MSS above 536: MSS at 40..44, window
	// scale (shift 0) at 44..47, one NOP, headers = 48. Without the MSS option, headers = 44.
	static void tcpSynAck(final ByteBuffer buffer, final SocketId id, final int seq, final int ack, final int mss,
			final int window) throws IOException
	{
		final byte[] packet = buffer.array();
		int options = getIPHeaderLength(id) + 20;
		if (mss > TCPIPConstants.TCP_DEFAULT_MSS)
		{
			packet[options++] = 2;
			packet[options++] = 4;
			packet[options++] = (byte) (mss >> 8);
			packet[options++] = (byte) mss;
		}
		packet[options++] = 3;
		packet[options++] = 3;
		packet[options++] = 0;
		final int headers = pad(packet, options);
		addIPHeader(id, packet, headers, TCPIPConstants.IP_PROTO_TCP);
		createTCPHeader(id, packet, headers, (byte) (TCPIPConstants.TCP_SYN | TCPIPConstants.TCP_ACK), seq, ack, window);
		((Buffer) buffer).position(0);
		((Buffer) buffer).limit(headers);
	}

	// A plain 20-byte TCP header with no options or payload.
	static void tcpAck(final ByteBuffer buffer, final SocketId id, final int seq, final int ack, final int window) throws IOException
	{
		final byte[] packet = buffer.array();
		final int headers = getIPHeaderLength(id) + 20;
		addIPHeader(id, packet, headers, TCPIPConstants.IP_PROTO_TCP);
		createTCPHeader(id, packet, headers, (byte) TCPIPConstants.TCP_ACK, seq, ack, window);
		((Buffer) buffer).position(0);
		((Buffer) buffer).limit(headers);
	}

	// Expects the payload at the buffer's position with at least IP header length + 20 bytes free
	// before it. Passing dataStart as headers makes hlen 20, and the payload is checksummed where
	// it lies; the limit stays at the payload end.
	static void tcpAckZeroCopy(final SocketId id, final int seq, final int ack, final int window, final ByteBuffer packet)
			throws IOException
	{
		final int headerLength = getIPHeaderLength(id);

		final int dataLength = packet.remaining();
		final int dataStart = packet.position();
		final int tcpStart = dataStart - 20;
		final int ipStart = tcpStart - headerLength;
		final byte[] tcpipBuffer = packet.array();
		addIPHeader(id, tcpipBuffer, ipStart, headerLength + 20 + dataLength, TCPIPConstants.IP_PROTO_TCP);
		createTCPHeader(id, tcpipBuffer, tcpStart, dataStart, (byte) TCPIPConstants.TCP_ACK, seq, ack, window, dataStart, dataLength);
		((Buffer) packet).position(ipStart);
	}

	static void tcpFinAck(final ByteBuffer buffer, final SocketId id, final int seq, final int ack, final int window) throws IOException
	{
		final byte[] packet = buffer.array();
		final int headers = getIPHeaderLength(id) + 20;
		addIPHeader(id, packet, headers, TCPIPConstants.IP_PROTO_TCP);
		createTCPHeader(id, packet, headers, (byte) (TCPIPConstants.TCP_ACK | TCPIPConstants.TCP_FIN), seq, ack, window);
		((Buffer) buffer).position(0);
		((Buffer) buffer).limit(headers);
	}

	static void tcpRstAck(final ByteBuffer buffer, final SocketId id, final int seq, final int ack) throws IOException
	{
		final byte[] packet = buffer.array();
		final int headers = getIPHeaderLength(id) + 20;
		addIPHeader(id, packet, headers, TCPIPConstants.IP_PROTO_TCP);
		createTCPHeader(id, packet, headers, (byte) (TCPIPConstants.TCP_ACK | TCPIPConstants.TCP_RST), seq, ack, 0);
		((Buffer) buffer).position(0);
		((Buffer) buffer).limit(headers);
	}

	static void tcpRst(final ByteBuffer buffer, final SocketId id, final int seq) throws IOException
	{
		final byte[] packet = buffer.array();
		final int headers = getIPHeaderLength(id) + 20;
		addIPHeader(id, packet, headers, TCPIPConstants.IP_PROTO_TCP);
		createTCPHeader(id, packet, headers, (byte) TCPIPConstants.TCP_RST, seq, 0, 0);
		((Buffer) buffer).position(0);
		((Buffer) buffer).limit(headers);
	}

	// payload is the array index where the data starts and len is its byte count, so the UDP
	// length field is 8 + len.
	private static void createUDPHeader(final SocketId id, final byte[] packet, final int off, final int payload, final int len)
	{
		id.getReturnPorts(packet, off); // src & dst port
		append16(packet, off + 4, 8 + len); // UDP length

		// pseudo header (addresses, protocol, UDP length) plus UDP length field; 16 = twice the UDP header length
		int checksum = id.getAddressesPartialChecksum()
				+ TCPIPConstants.IP_PROTO_UDP + 16 + id.getPortsPartialChecksum();
		// The payload length counts twice, once through the pseudo-header length and once through
		// the UDP length field, hence len << 1.
		if (len > 0)
			checksum += (len << 1) + dataChecksum(packet, payload, len);
		checksum = finishChecksum(checksum);
		// A computed zero is sent as 0xFFFF, because zero in the UDP checksum field means no
		// checksum.
		append16(packet, off + 6, checksum == 0 ? 0xFFFF : checksum);
	}

	static void udp(final ByteBuffer buffer, final SocketId id, final ByteBuffer payloadBuffer) throws IOException
	{
		final byte[] packet = buffer.array();
		final int ipHeaderLen = getIPHeaderLength(id);
		final int off = ipHeaderLen + 8;
		// Read before put, because put consumes payloadBuffer and leaves its remaining at zero.
		final int payloadLen = payloadBuffer.remaining();

		((Buffer) buffer).clear();
		((Buffer) buffer).position(off);
		buffer.put(payloadBuffer);
		((Buffer) buffer).flip();

		// After flip the buffer spans 0 to off + payloadLen; the headers come after the copy so
		// the checksum covers the payload.
		addIPHeader(id, packet, off + payloadLen, TCPIPConstants.IP_PROTO_UDP);
		createUDPHeader(id, packet, ipHeaderLen, off, payloadLen);
	}

	// Same in-place scheme as tcpAckZeroCopy, with an 8-byte UDP header in front of the payload.
	static void udpZeroCopy(final SocketId id, final ByteBuffer packet) throws IOException
	{
		final int ipHeaderLength = getIPHeaderLength(id);

		final int dataLength = packet.remaining();
		final int dataStart = packet.position();
		final int udpStart = dataStart - 8;
		final int ipStart = udpStart - ipHeaderLength;
		final byte[] udpipBuffer = packet.array();
		addIPHeader(id, udpipBuffer, ipStart, ipHeaderLength + 8 + dataLength, TCPIPConstants.IP_PROTO_UDP);
		createUDPHeader(id, udpipBuffer, udpStart, dataStart, dataLength);
		((Buffer) packet).position(ipStart);
	}

	// Builds only an 8-byte ICMP header with no payload; the checksum field is written as zero
	// first so it does not count itself.
	public static void icmpEchoReply(final ByteBuffer buffer, final SocketId id, final int type, final int code, final int identifier,
			final int sequenceNr)
	{
		final byte[] packet = buffer.array();
		final int off = getIPHeaderLength(id);
		final int headers = off + 8;
		addIPHeader(id, packet, headers, TCPIPConstants.IP_PROTO_ICMP);
		packet[off + 0] = (byte) type;
		packet[off + 1] = (byte) code;
		append16(packet, off + 2, 0); // checksum
		append16(packet, off + 4, identifier);
		append16(packet, off + 6, sequenceNr);
		final int checksum = finishChecksum(dataChecksum(packet, off, 8));
		append16(packet, off + 2, checksum);
		((Buffer) buffer).position(0);
		((Buffer) buffer).limit(headers);
	}

	// Sums the remaining bytes as big-endian words, honouring arrayOffset and position without
	// moving them; an odd last byte counts as a high byte, and the result is not folded.
	static int dataChecksum(final ByteBuffer data)
	{
		final byte[] bb = data.array();
		final int ofs = data.arrayOffset() + data.position();
		final int len = data.remaining();
		int checksum = 0;
		for (int p = 0; p < len - 1; p += 2)
			checksum += ((bb[ofs + p] & 0xff) << 8) + (bb[ofs + p + 1] & 0xff);
		if ((len & 1) != 0)
			checksum += (bb[ofs + len - 1] & 0xff) << 8;
		return checksum;
	}

	// Gives the same big-endian word sum, since (highs << 8) + lows equals the sum of the words:
	// bytes 01 02 03 give 0x0102 + 0x0300 = 0x0402.
	static int dataChecksum(final byte[] data, final int offset, final int len)
	{
		// high and low bytes are summed separately
		int hi = 0;
		int lo = 0;
		int p;
		for (p = offset; p < offset + len - 1; p += 2)
		{
			hi += (data[p] & 0xff);
			lo += (data[p + 1] & 0xff);
		}
		if ((len & 1) != 0)
			hi += (data[offset + len - 1] & 0xff);
		return (hi << 8) + lo;
	}

	static int dataChecksum2(final byte[] data, final int len)
	{
		int checksum = 0;
		for (int p = 0; p < len - 1; p += 2)
			checksum += ((data[p] & 0xff) << 8) + (data[p + 1] & 0xff);
		if ((len & 1) != 0)
			checksum += (data[len - 1] & 0xff) << 8;
		return checksum;
	}

	// Writes the low 16 bits big-endian and returns the offset just after them.
	private static int append16(final byte[] p, final int off, final int x)
	{
		p[off] = (byte) (x >> 8);
		p[off + 1] = (byte) (x);
		return off + 2;
	}

	private static int append32(final byte[] p, final int off, final int x)
	{
		p[off] = (byte) (x >> 24);
		p[off + 1] = (byte) (x >> 16);
		p[off + 2] = (byte) (x >> 8);
		p[off + 3] = (byte) (x);
		return off + 4;
	}

	// Folds the carries above bit 15 back in until none remain, then takes the ones' complement:
	// 0x1A2B3 becomes 0xA2B4, then 0x5D4B.
	private static int finishChecksum(int checksum)
	{
		for (;;)
		{
			final int hi = (checksum >>> 16);
			if (hi == 0)
				break;
			checksum = (checksum & 0xFFFF) + hi;
		}
		checksum = (~checksum) & 0xFFFF;
		return checksum;
	}
}

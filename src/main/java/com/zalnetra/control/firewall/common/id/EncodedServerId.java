/*
 * Holds a server identity as a flag word plus up to MAX_LENGTH bytes laid out as an optional IP
 * address (4 or 16 bytes), an optional 2-byte big-endian destination port, an optional
 * protocol-details block made of a length byte and that many bytes, and then the name. The type
 * bits from ServerIdFlags say which parts are present, and every accessor recomputes offsets from
 * them, so the type and the bytes must always agree. The hash is cached, and equals and hashCode
 * depend on it being recomputed whenever the bytes change. toString renders the parts as
 * "proto|address|port|details|name".
 */
package com.zalnetra.control.firewall.common.id;

import java.nio.ByteBuffer;

public final class EncodedServerId {
	public final static int MAX_HOSTNAME_LENGTH = 256;
	/**
	 * The 24 bytes cover the largest prefix that ServerIdEncoder writes: 16 for IPv6, 2 for the
	 * port, 1 for the details length and 5 for the details, giving 280 bytes in all.
	 */
	public final static int MAX_LENGTH = 24 + MAX_HOSTNAME_LENGTH;
	
	// type: protocol type, address flags, name encoding, destination port
	final byte[] bytes = new byte[MAX_LENGTH];
	/**
	 * Flag word decoded by ServerIdFlags; zero means the id is unset.
	 */
	int type;
	/**
	 * Number of valid bytes in bytes; anything past it is leftover data and is ignored by equals,
	 * the hash and output.
	 */
	int length;
	/**
	 * Cached by computeHashCode; it goes stale if bytes or length are changed without calling it
	 * again.
	 */
	int hash;

	/**
	 * Empty instance that ServerIdEncoder fills in place and reuses.
	 */
	EncodedServerId() {}
	
	/**
	 * Reads exactly length bytes from the buffer's position; a length above MAX_LENGTH fails in
	 * get, which is why EncodedServerIdReader checks it first.
	 */
	EncodedServerId(int type, int length, ByteBuffer buffer) {
		this.type = type;
		this.length = length;
		buffer.get(this.bytes, 0, length);
		computeHashCode();
	}
	
	/**
	 * Copies only the valid prefix and reuses the known hash instead of recomputing it.
	 */
	private EncodedServerId(int type, int length, byte[] bytes, int hash) {
		this.type = type;
		this.length = length;
		System.arraycopy(bytes, 0, this.bytes, 0, length);
		this.hash = hash;
	}
	
	/**
	 * An input longer than MAX_LENGTH makes arraycopy throw.
	 */
	public EncodedServerId(int type, byte[] bytes) {
		this.type = type;
		this.length = bytes.length;
		System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
		computeHashCode();
	}
	
	public boolean isUnset() {
		return type == 0;		
	}
	
	public int getType() {
		return type;
	}
	
	public int getAddressType() {
		return ServerIdFlags.getAddressType(type);
	}

	public boolean hasDstPort() {
		return ServerIdFlags.hasDstPort(type);		
	}

	public int getProtocolType() {
		return ServerIdFlags.getProtocolType(type);		
	}

	public boolean hasProtocolDetails() {
		return ServerIdFlags.hasProtoDetails(type);
	}

	public int getNameType() {
		return ServerIdFlags.getNameType(type);
	}

	private static int getAddressLength(int type) {
		int addrLen;
		switch(ServerIdFlags.getAddressType(type)) {
		case ServerIdFlags.IPV4:
			addrLen = 4;
			break;
		case ServerIdFlags.IPV6:
			addrLen = 16;
			break;
		default:
			addrLen = 0;		
		}
		
		return addrLen;
	}
	
	/**
	 * The name follows the address, the port and the details block; for example, IPv4 with a port
	 * and 5 TLS detail bytes gives 4 + 2 + 1 + 5 = 12.
	 */
	private int getNameStartIndex() {
		int nameStart;
		nameStart = getAddressLength(type);
		
		if (ServerIdFlags.hasDstPort(type))
			nameStart += 2;
		
		if (ServerIdFlags.hasProtoDetails(type)) {
			int len = bytes[nameStart] & 0xff;
			nameStart += 1 + len;
		}

		return nameStart;
	}

	/**
	 * Returns an empty array when the type carries no address.
	 */
	public byte[] getIPCopy() {
		int addrLen = getAddressLength(type);
		byte[] ip = new byte[addrLen];
		System.arraycopy(bytes, 0, ip, 0, addrLen);
		return ip;
	}

	/**
	 * Reads the first four bytes big-endian without checking that the address type is IPv4.
	 */
	public int getIpv4Address() {
		return 
				((bytes[0] & 0xff) << 24) | 
				((bytes[1] & 0xff) << 16) | 
				((bytes[2] & 0xff) << 8) | 
				(bytes[3] & 0xff);
	}

	/**
	 * The port sits right after the address, big-endian, so bytes 0x01 0xBB decode to 443; returns
	 * -1 when no port is present.
	 */
	public int getDstPort() {
		if (!hasDstPort())
			return -1;
		int index = getAddressLength(type);
		return ((bytes[index] & 0xff) << 8) | (bytes[index+1] & 0xff);
	}

	public int getProtocolDetails(byte[] details) {
		return ServerIdFlags.getProtoDetails(this, details);
	}

	/**
	 * Gives the decoder only the name slice, from nameStart up to length.
	 */
	public void to(ServerNameDecoder decoder) {		
		int nameStart = getNameStartIndex();
		decoder.set(bytes, nameStart, length - nameStart);		
	}
	
	public int getLength() {
		return length;
	}

	public void get(ByteBuffer buffer) {
		buffer.put(bytes, 0, length);		
	}

	/**
	 * Compares encoded bytes, so for DNS names the value must be in the same length-prefixed,
	 * last-label-first form.
	 */
	public boolean nameBegins(byte[] value) {
		int nameStart = getNameStartIndex();
		if (length - nameStart < value.length)
			return false;
		for (int i=0; i<value.length; ++i)
			if (value[i] != bytes[nameStart + i])
				return false;
		return true;
	}

	public EncodedServerId copy() {
		return new EncodedServerId(type, length, bytes, hash);
	}
	
	/**
	 * Java's string-style polynomial over signed bytes; because + binds tighter than ^, the result
	 * is (type*31 + length) XOR h.
	 */
	void computeHashCode() {
        int h = 0;
        for (int i = 0; i < length; i++)
            h = 31*h + bytes[i];
		hash = type * 31 + length ^ h;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EncodedServerId))
			return false;
		EncodedServerId other = (EncodedServerId) obj;
		
		// this first compare avoids full compare when not equal
		if (hash != other.hash)
			return false;
		if (type != other.type)
			return false;
		if (length != other.length)
			return false;
		for(int i=0; i<length; ++i)
			if (bytes[i] != other.bytes[i])
				return false;
		return true;
	}

	@Override
	public String toString() {
		return toString(type, length, bytes);
	}

	public static String toString(int type, int length, byte[] bytes) {
		StringBuilder s = new StringBuilder();
		
		s.append(ServerIdFlags.getProtocolTypeString(type));
		s.append("|");
		int index = appendIP(true, type, bytes, s);
		s.append("|");
		if (ServerIdFlags.hasDstPort(type)) {
			// Operands are evaluated left to right, so the high byte is read first and index
			// advances by 2.
			s.append(((bytes[index++] & 0xff) << 8) | (bytes[index++] & 0xff));
		}
		s.append("|");

		if (ServerIdFlags.hasProtoDetails(type)) {
			// The index skips the whole details block even for protocols not handled below, so the
			// name still starts at the right offset.
			int pdestart = index +1;
			int pdelen = bytes[index] & 0xff;
			index += 1 + pdelen;
			switch(ServerIdFlags.getProtocolType(type)) {
			case ServerIdFlags.PROTO_TLS:
				// TLS details hold version, then cipher suite, each printed in hex, so version
				// 0x0303 prints "v=303"; bit 0 of a fifth byte adds ",ech".
				if (pdelen >= 4) {
					int v = ((bytes[pdestart] & 0xff) << 8) | (bytes[pdestart + 1] & 0xff);
					int ch = ((bytes[pdestart + 2] & 0xff) << 8) | (bytes[pdestart + 3] & 0xff);
					
					s.append("v=");
					s.append(Integer.toHexString(v));
					s.append(",s=");
					s.append(Integer.toHexString(ch));
					if (pdelen >= 5 && (bytes[pdestart + 4] & 0x01) != 0) {
						s.append(",ech");
					}
				}
				break;
			case ServerIdFlags.PROTO_QUIC:
				// QUIC details hold a flags byte, where bit 0 prints "ietf", followed by a 4-byte
				// big-endian version printed in hex.
				if (pdelen >= 5) {
					int flags = bytes[pdestart];
					int v = ((bytes[pdestart + 1] & 0xff) << 24) | ((bytes[pdestart + 2] & 0xff) << 16) | ((bytes[pdestart + 3] & 0xff) << 8) | (bytes[pdestart + 4] & 0xff);
					if ((flags & 0x01) != 0) {
						s.append("ietf");
					}
					s.append(",v=");
					s.append(Integer.toHexString(v));
				}
				break;
			}			
		}
		s.append("|");
		appendName(true, type, bytes, index, length, s);
		return s.toString();
	}
	
	public String toIPString() {		
		StringBuilder s = new StringBuilder();

		switch(getAddressType()) {
		case ServerIdFlags.IPV4:
			printIPv4(s, bytes, 0);
			break;
		case ServerIdFlags.IPV6:
			printIPv6(s, bytes, 0);
			break;
		default:
		}

		return s.toString();
	}
	
	/**
	 * Returns null when the type has no name kind.
	 */
	public String toNameString() {
		int nameStart = getNameStartIndex();
		StringBuilder s;
		
		switch(getNameType()) {
		case ServerIdFlags.DNS_NAME:
			s = new StringBuilder();
			ServerNameUtils.printDNSNameDisplay(s, bytes, nameStart, length);
			return s.toString();
		case ServerIdFlags.RAW_NAME:
			s = new StringBuilder();
			printRawName(s, bytes, nameStart, length);
			return s.toString();
		default:
			return null;
		}
	}
		

	/**
	 * Returns the offset just past the address, which is 0 when there is none.
	 */
	private static int appendIP(boolean qualify, int type, byte[] bytes, StringBuilder s) {
		int index = 0;
		switch(ServerIdFlags.getAddressType(type)) {
		case ServerIdFlags.IPV4:
			if (qualify) s.append("IPv4:");
			printIPv4(s, bytes, index);
			index += 4;
			break;
		case ServerIdFlags.IPV6:
			if (qualify) s.append("IPv6:");
			printIPv6(s, bytes, index);
			index += 16;
			break;
		default:
			if (qualify) s.append(":");
		}
		return index;
	}

	private static void appendName(boolean qualify, int type, byte[] bytes, int nameStart, int nameEnd, StringBuilder s) {
		switch(ServerIdFlags.getNameType(type)) {
		case ServerIdFlags.DNS_NAME:
			if (qualify) s.append("dns:");
			ServerNameUtils.printDNSName(s, bytes, nameStart, nameEnd);
			break;
		case ServerIdFlags.RAW_NAME:
			if (qualify) s.append("raw:");
			printRawName(s, bytes, nameStart, nameEnd);
			break;
		default:
			if (qualify) s.append(":");
		}
	}
	
	public static void printIPv4(StringBuilder s, byte[] bytes, int start) {
		for(int i=0; i<4; ++i) {
			if (i > 0) s.append('.');
			s.append(bytes[start + i] & 0xff);
		}		
	}
	
	/**
	 * Prints eight hex groups with no zero compression, for example "2001:db8:0:0:0:0:0:1".
	 */
	public static void printIPv6(StringBuilder s, byte[] bytes, int start) {
		for(int i=0; i<16; i += 2) {
			if (i > 0) s.append(':');
			s.append(Integer.toHexString(((bytes[start + i] & 0xff) << 8) | (bytes[start + i + 1] & 0xff)));
		}
	}

	/**
	 * Maps each byte to the char with the same value 0 to 255.
	 */
	public static void printRawName(StringBuilder s, byte[] bytes, int start, int end) {
		for(int i=start; i<end; ++i) {
			s.append((char)(bytes[i] & 0xff));
		}		
	}

	public byte[] getBytes() {
		byte[] copy = new byte[length];
		System.arraycopy(bytes, 0, copy, 0, length);
		return copy;
	}
}

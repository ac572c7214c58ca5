/*
 * Builds EncodedServerId values in one scratch instance that every encode call overwrites and that
 * getTmpEncodedServerId hands out, so callers must copy() it before the next call. Each encode
 * first writes the address and port (encodeBasic), then any protocol details, then a raw or
 * DNS-form name, and finally refreshes the cached hash. DNS names are stored as length-prefixed
 * labels with the last label first, with label boundaries found through a reused NameSeparators.
 */
package com.zalnetra.control.firewall.common.id;

import com.zalnetra.control.firewall.common.ByteRingBuffer;
import com.zalnetra.control.firewall.common.SocketId;

public final class ServerIdEncoder {
	private final EncodedServerId encodedServerId = new EncodedServerId();
	private final NameSeparators separators = new NameSeparators();
	
	public ServerIdEncoder() {}
		
	public EncodedServerId getTmpEncodedServerId() {
		return encodedServerId;
	}
	
	/**
	 * Keeps only the protocol bits of type; the name is added only when a buffer is given.
	 */
	public void encode(int type, SocketId socketId, ByteRingBuffer shared) {
		encodeBasic(type, socketId);

		if (shared != null)
			appendDNSName(shared);
		
		computeHashCode();		
	}

	/**
	 * Copies labels until the decoder reports none left, then marks the name as DNS.
	 */
	public void encode(int type, ServerNameDecoder decoder) {
		encodeBasic(type, null);
		
		decoder.reset();
		for(;;) {
			int count = decoder.copyLabel(encodedServerId.bytes, encodedServerId.length);
			if (count <= 0)
				break;
			encodedServerId.length += count;
			
			decoder.next();
		}
		
		encodedServerId.type |= ServerIdFlags.DNS_NAME;
		
		computeHashCode();		
	}
	
	/**
	 * Details are written only when both values are non-negative: a 5-byte block of version,
	 * cipher suite and an ECH byte.
	 */
	public void encodeTLS(SocketId socketId, int version, int cipherSuite, boolean encryptedHello, ByteRingBuffer shared) {
		encodeBasic(ServerIdFlags.PROTO_TLS, socketId);
		
		if (version >= 0 && cipherSuite >= 0) {
			encodedServerId.type |= ServerIdFlags.HAS_PROTO_DETAILS;
			encodedServerId.bytes[encodedServerId.length++] = 5;	// details length
			addShort((short) version);
			addShort((short) cipherSuite);
			addByte((byte) (encryptedHello ? 1 : 0));			
		}
		
		if (shared != null)
			appendDNSName(shared);
		
		computeHashCode();
	}
	
	/**
	 * Details are written only for IETF QUIC: a flag byte of 1 followed by the 4-byte version.
	 */
	public void encodeQUIC(SocketId socketId, boolean isIETF, int version, ByteRingBuffer shared) {
		encodeBasic(ServerIdFlags.PROTO_QUIC, socketId);
		
		if (isIETF) {
			encodedServerId.type |= ServerIdFlags.HAS_PROTO_DETAILS;
			encodedServerId.bytes[encodedServerId.length++] = 5;	// details length
			addByte((byte) 1);
			addInt(version);
		}
		
		if (shared != null)
			appendDNSName(shared);
		
		computeHashCode();
	}

	public void encodeHTTP(int type, SocketId socketId, ByteRingBuffer shared) {
		encodeBasic(type, socketId);

		// bracketed IPv6 literals and dotted IPv4 literals are kept as raw names,
		// a trailing ":port" is stripped
		boolean isRawName = true;
		int startPort = -1;
		
		// Bracketed IPv6 literal; a port is recognised only when ':' comes directly after ']'.
		if (shared.peek(0) == '[') {
			int endIPv6 = -1;
			startPort = -1;
			for(int i=0; i<shared.readable(); ++i) {
				int val = shared.peek(i);
				if (val == ']')
					endIPv6 = i;
				if (val == ':')
					startPort = i;
			}
			if (endIPv6 >= 0 && startPort == endIPv6 + 1) {
				shared.skip(startPort - shared.readable());
			}
			appendRawHostName(shared);
		} 
		else {
			int pointCount = 0;
			isRawName = true;
			startPort = -1;
			for(int i=0; i<shared.readable(); ++i) {
				int val = shared.peek(i);
				if (val == ':')
					startPort = i;
				if (val == '.')
					++pointCount;
				
				if (!((val >= '0' && val <= '9') || val == '.' || val == ':'))
					isRawName = false;
			}
			if (startPort >= 0) {
				shared.skip(startPort - shared.readable());
			}
			
			if (isRawName && pointCount == 3) {
				appendRawHostName(shared);
			} else {
				appendDNSName(shared);
			}
		}
		
		computeHashCode();		
	}
	
	private void encodeBasic(int protoType, SocketId socketId) {
		// Drops every bit of the given type except the protocol bits; address, port and name bits
		// are set from the data.
		int type = protoType & ServerIdFlags.PROTOCOL_MASK;
		int length = 0;
		
		if (socketId != null) {
			if (socketId.isIPv4()) {
				type |= ServerIdFlags.IPV4;
				length = 4;
			} else if (socketId.isIPv6()){
				type |= ServerIdFlags.IPV6;
				length = 16;
			} else {
				// received an unknown encoded socket id. We know at least how to handle IPv4 and IPv6
			}
			
			// The IP is copied to offset 0 before the port is written at offset length.
			socketId.getIPDst(encodedServerId.bytes);
			
			int port = socketId.getDstport();
			if (port >= 0) {
				type |= ServerIdFlags.HAS_DST_PORT;
				// Big-endian, so port 8080 becomes 0x1F 0x90.
				encodedServerId.bytes[length++] = (byte) (port >> 8);
				encodedServerId.bytes[length++] = (byte) port;
			}
		}

		encodedServerId.type = type;
		encodedServerId.length = length;
	}
	
	private void addByte(byte val) {
		encodedServerId.bytes[encodedServerId.length++] = val;
	}

	private void addShort(short val) {
		encodedServerId.bytes[encodedServerId.length++] = (byte) (val >> 8);
		encodedServerId.bytes[encodedServerId.length++] = (byte) val;
	}

	private void addInt(int val) {
		encodedServerId.bytes[encodedServerId.length++] = (byte) (val >> 24);
		encodedServerId.bytes[encodedServerId.length++] = (byte) (val >> 16);
		encodedServerId.bytes[encodedServerId.length++] = (byte) (val >> 8);
		encodedServerId.bytes[encodedServerId.length++] = (byte) val;
	}
	
	private void appendRawHostName(ByteRingBuffer shared) {
		int index = 0;
		int size = shared.readable();

		encodedServerId.type |= ServerIdFlags.RAW_NAME;
		
		// Reads every readable byte but stores only those that fit in the array.
		while(index++ < size) {
			int val = shared.get();		
			if (encodedServerId.length < encodedServerId.bytes.length)
				addByte((byte) val);
		}
	}
	
	private void appendDNSName(ByteRingBuffer shared) {
		encodedServerId.type |= ServerIdFlags.DNS_NAME;
		
		separators.reset();
		
		for(int i=0; i<shared.readable(); ++i) {
			int val = shared.peek(i);
			separators.add(i, val);
		}
		
		separators.flip();
		
		int totalLength = 0; 
		
		// labels are written from the last one, each prefixed by its length
		while(separators.next()) {
			int labelStart = separators.separatorIndex() + 1;
			int labelLength = separators.labelLength();
			
			// stop before the encoded name exceeds the maximum DNS name length
			if (1 + totalLength + labelLength > 253) {
				break;
			}
			
			addByte((byte) labelLength);
			for(int j=0; j<labelLength; ++j) {
				addByte((byte) shared.peek(labelStart + j));
			}
			
			totalLength += labelLength + 1;
		}
	}
	
	private void computeHashCode() {
		encodedServerId.computeHashCode();
	}
	
	@Override
	public String toString() {
		return encodedServerId.toString();
	}

}

/*
 * Packs the type word: bits 0-1 for the name kind, bit 2 for the port, bits 4-5 for the address
 * kind, bit 7 for protocol details and bits 8-11 for the protocol. Static helpers mask out each
 * field and locate the details block inside the encoded bytes.
 */
package com.zalnetra.control.firewall.common.id;

public final class ServerIdFlags {
	public final static int HAS_PROTO_DETAILS	 	= 1 << 7;
	private final static int DST_PORT_MASK 			= 1 << 2;
	public final static int HAS_DST_PORT 			= DST_PORT_MASK;
	private final static int ADDRESS_MASK 			= 3 << 4;
	public final static int IPV4	 				= 1 << 4;
	public final static int IPV6 					= 2 << 4;
	private final static int NAME_MASK 				= 3;
	public final static int RAW_NAME 				= 1;
	public final static int DNS_NAME 				= 2;
	
	/**
	 * 0xF00 holds protocol codes 1 to 8 shifted into bits 8-11.
	 */
	final static int PROTOCOL_MASK 					= 15 << 8;
	public final static int PROTO_HTTP 				= 2 << 8;
	public final static int PROTO_SIP 				= 8 << 8;
	public final static int PROTO_TLS 				= 1 << 8;			// details: version, cipher suite, ech flag
	public final static int PROTO_QUIC 				= 6 << 8;			// details: flags, version
	public final static int PROTO_META_DNS	 		= 7 << 8;
	public final static int PROTO_HTTP_PROXY		= 3 << 8;
	
	public final static int PROTO_TCP_UNSPECIFIED	= 4 << 8;
	public final static int PROTO_UDP_UNSPECIFIED	= 5 << 8;
	
	private ServerIdFlags() { }
	
	public static int getProtoDetails(EncodedServerId encodedServerId, byte[] details) {
		return getProtoDetails(encodedServerId.type, encodedServerId.bytes, details);
	}
	
	/**
	 * Details begin after the address and port; for TLS over IPv4 with a port, the length byte is
	 * at index 6. At most details.length bytes are copied, but the stored length is returned, so a
	 * larger result means the output was cut short.
	 */
	public static int getProtoDetails(int type, byte[] encode, byte[] details) {
		if (!hasProtoDetails(type))
			return 0;
		
		int index;
		switch(getAddressType(type)) {
		case ServerIdFlags.IPV4:
			index = 4;
			break;
		case ServerIdFlags.IPV6:
			index = 16;
			break;
		default:
			index = 0;			
		}
		
		if (hasDstPort(type))
			index += 2;

		int length = encode[index] & 0xff;
		
		System.arraycopy(encode, index + 1, details, 0, Math.min(details.length, length));
		
		return length;
	}

	/**
	 * Unknown codes, including 0, give an empty string.
	 */
	public static String getProtocolTypeString(int type) {
		switch(getProtocolType(type)) {
		case ServerIdFlags.PROTO_HTTP:
			return "http";
		case ServerIdFlags.PROTO_TLS:
			return "tls";
		case ServerIdFlags.PROTO_HTTP_PROXY:
			return "http-connect";
		case ServerIdFlags.PROTO_TCP_UNSPECIFIED:
			return "tcp";
		case ServerIdFlags.PROTO_UDP_UNSPECIFIED:
			return "udp";
		case ServerIdFlags.PROTO_QUIC:
			return "quic";
		case ServerIdFlags.PROTO_META_DNS:
			return "dns-meta";
		case ServerIdFlags.PROTO_SIP:
			return "sip";
		}
		return "";
	}

	public static int getAddressType(int type) {
		return type & ADDRESS_MASK; 
	}

	public static boolean hasDstPort(int type) {
		return (type & DST_PORT_MASK) == DST_PORT_MASK;
	}
	
	public static int getNameType(int type) {
		return type & NAME_MASK; 
	}

	public static int getProtocolType(int type) {
		return type & PROTOCOL_MASK;
	}

	public static boolean hasProtoDetails(int type) {
		return (type & HAS_PROTO_DETAILS) == HAS_PROTO_DETAILS;
	}
}

/*
 * Models the resource records the parser keeps, A/AAAA addresses and CNAME aliases, on a shared
 * base with the owner name and TTL. Names point into the message buffer, so toString needs that
 * buffer passed in.
 */
package com.zalnetra.control.firewall.base.dpi.dns;

import com.zalnetra.control.firewall.common.id.EncodedServerId;

import java.nio.ByteBuffer;

abstract class DNSRecord {
	
	final DNSName name;
	final long ttl;

	/**
	 * The TTL must be 0 or more; the parser supplies unsigned 32-bit values in a long.
	 */
	public DNSRecord(DNSName name, long ttl){
		if(name == null){
			throw new IllegalArgumentException();
		}
		if(ttl < 0){
			throw new IllegalArgumentException();
		}
		this.name = name;
		this.ttl = ttl;
	}
	
	/**
	 * Maps a type number to its mnemonic; any other value throws IllegalArgumentException, as
	 * getClassLabel does for classes other than 1 and 255.
	 */
	private static String getTypeLabel(int qtype){
		switch(qtype){
		case 1: return "A";
		case 2: return "NS";
		case 5: return "CNAME";
		case 12: return "PTR";
		case 15: return "MX";
		case 16: return "TXT";
		case 28: return "AAAA";
		case 255: return "*";
		default: throw new IllegalArgumentException("qtype=" + qtype);
		}
	}

	private static String getClassLabel(int qclass){
		switch(qclass){
		case 1: return "IN";
		case 255: return "*";
		default: throw new IllegalArgumentException("qclass=" + qclass);
		}
	}

	public abstract String toString(ByteBuffer data);

	static final class CNAMERecord extends DNSRecord {

		public static final int TYPE = 5;
		
		/**
		 * name is the alias and cname the name it points to; the parser's recurse goes from cname
		 * back to name.
		 */
		final DNSName cname;

		public CNAMERecord(DNSName name, long ttl, DNSName cname){
			super(name, ttl);

			if(cname == null){
				throw new IllegalArgumentException();
			}
			this.cname = cname;
		}

		@Override
		public String toString(ByteBuffer data) {
			return "CNAME:" + name.toStraightString(data) + " ttl=" + ttl + " -> " + cname.toStraightString(data);
		}
	}

	static final class ARecord extends DNSRecord {

		public static final int TYPE_V4 = 1;
		public static final int TYPE_V6 = 28;

		/**
		 * 1 for IPv4 with 4 bytes, 28 for IPv6 with 16 bytes; the byte count is checked by the
		 * parser through rdlength, not here.
		 */
		final int type;
		final byte[] address;

		public ARecord(DNSName name, int type, long ttl, byte[] address){
			super(name, ttl);

			if(type != TYPE_V4 && type != TYPE_V6){
				throw new IllegalArgumentException();
			}
			if(address == null){
				throw new IllegalArgumentException();
			}
			this.type = type;
			// Cloned because the parser passes one reused scratch array per address family.
			this.address = address.clone();
		}

		@Override
		public String toString(ByteBuffer data) {
			StringBuilder str = new StringBuilder();
			str.append("A:").append(name.toStraightString(data)).append(" ttl=").append(ttl).append(" : ");

			// The print format is chosen from the array length.
			if(address.length == 4){

				EncodedServerId.printIPv4(str, address, 0);

			} else if(address.length == 16){

				EncodedServerId.printIPv6(str, address, 0);
			}

			return str.toString();
		}
	}
}

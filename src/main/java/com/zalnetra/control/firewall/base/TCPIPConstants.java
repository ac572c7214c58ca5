/*
 * IP protocol numbers, TCP flag bits and the default TCP MSS, shared by the packet parser and
 * encoder.
 */
package com.zalnetra.control.firewall.base;

public final class TCPIPConstants
{
	public static final int IP_PROTO_ICMP = 1;
	public static final int IP_PROTO_TCP = 6;
	public static final int IP_PROTO_UDP = 17;
	public static final int IP_PROTO_ICMP6 = 58;
	static final int TCP_FIN = 0x01;
	static final int TCP_SYN = 0x02;
	static final int TCP_RST = 0x04;
	static final int TCP_ACK = 0x10;
	static final int TCP_URG = 0x20;
	/**
	 * tcpSynAck adds an MSS option only for values above this.
	 */
	public static final int TCP_DEFAULT_MSS = 536;
}

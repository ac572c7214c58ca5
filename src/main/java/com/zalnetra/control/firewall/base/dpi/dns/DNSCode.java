/*
 * Decodes the 16-bit flags word of a DNS header with static bit tests, given the header value
 * already masked to 0 to 0xFFFF. Example: 0x8180 is a response (0x8000) with opcode 0, recursion
 * desired (0x0100), recursion available (0x0080) and rcode 0.
 */
package com.zalnetra.control.firewall.base.dpi.dns;

final class DNSCode {

	static final int QUERY_RESPONSE = 0x8000;

	private static final int AUTHENTIC_DATA = 0x0020;
	private static final int CHECKING_DISABLED = 0x0010;
	private static final int AUTHORITATIVE_ANSWER = 0x0400;
	private static final int RECURSION_AVAILABLE = 0x0080;
	private static final int RECURSION_DESIRED = 0x0100;
	private static final int RESERVED_Z = 0x0040;
	private static final int TRUNCATION = 0x0200;



	private static final int OPCODE_MASK = 0x0F;
	/**
	 * The four opcode bits sit at bits 11 to 14, just below the query/response bit, so the value
	 * is shifted down before masking.
	 */
	private static final int OPCODE_SHIFT = 11;
	static final int OPCODE_STANDARD_QUERY = 0;
	static final int OPCODE_INVERSE_QUERY = 1;
	static final int OPCODE_STATUS = 2;

	private static final int RESPONSE_CODE_MASK = 0x0F;
	/**
	 * Response code 3, meaning the name does not exist; the NXDOMAIN encoders OR it into the low
	 * four bits.
	 */
	static final int RCODE_NX_DOMAIN = 3;


	public static boolean isResponse(int flags){
		return (flags & QUERY_RESPONSE) != 0;
	}

	public static int getOpcode(int flags){
		// Example: 0x2800 shifted right by 11 is 5, and masking with 0x0F keeps 5.
		return (flags  >> OPCODE_SHIFT) & OPCODE_MASK;
	}

	public static boolean isAuthoritativeAnswer(int flags){
		return (flags & AUTHORITATIVE_ANSWER) != 0;
	}

	public static boolean isTruncated(int flags){
		return (flags & TRUNCATION) != 0;
	}


	public static boolean isRecursionDesired(int flags){
		return (flags & RECURSION_DESIRED) != 0;
	}

	public static boolean isRecursionAvailable(int flags){
		return (flags & RECURSION_AVAILABLE) != 0;
	}

	public static boolean getReserved(int flags){
		return (flags & RESERVED_Z) != 0;
	}

	public static boolean isAuthenticData(int flags){
		return (flags & AUTHENTIC_DATA) != 0;
	}

	public static boolean isCheckingDisabled(int flags){
		return (flags & CHECKING_DISABLED) != 0;
	}

	public static int getResponseCode(int flags){
		// The rcode is the low four bits, so no shift is needed; 0x8183 gives 3.
		return (flags & RESPONSE_CODE_MASK);
	}
}

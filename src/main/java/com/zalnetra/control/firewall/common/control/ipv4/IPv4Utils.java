/*
 * Dotted-quad parsing and formatting plus mask helpers for IPv4 CIDR entries. createMatcher turns
 * "a.b.c.d" or "a.b.c.d/n" into an IPv4Matcher with host bits cleared, or null when the entry is
 * malformed.
 */
package com.zalnetra.control.firewall.common.control.ipv4;

import java.util.regex.Pattern;

public final class IPv4Utils {

	public static int maskAddress(int address, int length) {
		address &= IPv4Utils.getMaskBits(length);
		return address;
	}

	public static String formatDotAddress(int pAddress) {
		// Each octet is masked with 0xff after the signed shift, so 0xC0A80001 prints as
		// 192.168.0.1.
		return ((pAddress >> 24) & 0x0ff) + "." + ((pAddress >> 16) & 0x0ff)
				+ "." + ((pAddress >> 8) & 0x0ff) + "." + (pAddress & 0x0ff);
	}

	/**
	 * Reads four octets; a missing, empty, non-numeric or out-of-range octet throws NumberFormatException.
	 */
	public static int parseDotAddress(String pCidr) {
		int result = 0;
		int start = 0;
		for (int octet = 0; octet < 4; octet++) {
			// "10.1" fails here: after octets 10 and 1, start is 5, past the length of 4.
			if (start > pCidr.length()) throw new NumberFormatException("IPv4 octets: " + pCidr);
			int end = pCidr.indexOf('.', start);
			if (end < 0) end = pCidr.length();
			int val = Integer.parseInt(pCidr.substring(start, end));
			if (val < 0 || val > 255)
				throw new NumberFormatException("IPv4 byte: " + val);
			// Octet 0 lands in bits 24 to 31, octet 3 in bits 0 to 7.
			result |= (val << (24 - octet * 8));
			start = end + 1;
		}
		return result;
	}

	public static IPv4Matcher createMatcher(String pEntry) {
		try {
			int bits;
			String cidr;
			int slashPos = pEntry.indexOf('/');
			if (slashPos < 0) {
				bits = 32;
				cidr = pEntry;
			} else {
				bits = Integer.parseInt(pEntry.substring(slashPos + 1));
				if (bits < 0 || bits > 32) throw new NumberFormatException("IPv4 prefix: " + bits);
				cidr = pEntry.substring(0, slashPos);
			}

			int address = parseDotAddress(cidr) & getMaskBits(bits);
			return new IPv4Matcher(address, bits);

		} catch (NumberFormatException e) {
			// Any parse or range failure, including an empty octet, yields null instead of an
			// exception.
			return null;
		}
	}

	public static Pattern createCIDRMatcher() {
		// Group 1 is the address and group 2 the optional prefix; the digits are not
		// range-checked.
		return Pattern
				.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)(?:\\/(\\d+))?");
	}

	public static int getMaskBits(int pLen) {
		// The arithmetic shift sign-extends: length 1 gives 0x80000000, 8 gives 0xFF000000 and 32
		// gives 0xFFFFFFFF. Length 0 gives 0.
		return pLen <= 0 ? 0 : 0x8000_0000 >> (pLen - 1);
	}

}

/*
 * Character-class tests on int values: isALPHA combines isALPHAHigh ('a'-'z') and isALPHALow
 * ('A'-'Z'), and isWSP accepts only a space or a tab.
 */
package com.zalnetra.control.firewall.base.dpi;

public final class RFC2234 {
	public static final byte SP = ' ', HTAB = '\t', CR = '\r', LF = '\n';
	
	public static boolean isALPHA(int c) {
		return isALPHAHigh(c) || isALPHALow(c);
	}

	public static boolean isALPHAHigh(int c) {
		return (c >= 'a' && c <= 'z');
	}

	public static boolean isALPHALow(int c) {
		return (c >= 'A' && c <= 'Z');
	}

	public static boolean isDIGIT(int c) {
		return (c >= '0' && c <= '9');
	}

	public static boolean isWSP(int c) {
		return c == SP || c == HTAB;
	}
	
}

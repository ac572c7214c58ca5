/*
 * Decodes Punycode labels that carry the "xn--" prefix back into Unicode, and main runs sample
 * labels through toUnicode. toUnicode copies the basic prefix, then reads variable-length base-36
 * deltas with digit, updates the bias through adapt after each one, and inserts one code point per
 * delta. Every malformed or overflowing input throws IllegalStateException.
 */
package com.zalnetra.control.firewall.base.dpi;

public class PunyCode {
	private static final int damp = 700, initial_bias = 72,
			initial_n = 128;
	private static final int tmin = 1, tmax = 26, base = 36, skew = 38;

	public static void main(String[] args) {
		checkPunyCode("ليهمابتكلموشعربي؟", "egbpdaj6bu4bxfgehfvwxn");
		checkPunyCode("他们为什么不说中文", "ihqwcrb4cv8a8dqg056pqjye");
		checkPunyCode("他們爲什麽不說中文", "ihqwctvzc91f659drss3x8bo0yb");
		checkPunyCode("Pročprostěnemluvíčesky", "Proprostnemluvesky-uyb24dma41a");
		checkPunyCode("למההםפשוטלאמדברים" + "עברית", "4dbcagdahymbxekheh6e0a7fei0b");
		checkPunyCode("यहलोगहिन्दीक्योंनहींबोलसकतेहैं", "i1baa7eci9glrd9b2ae1bj0hfcgg6iyaf8o0a1dig0cd");
		checkPunyCode("なぜみんな日本語を話してくれないのか", "n8jok5ay5dzabd5bym9f0cm5685rrjetr6pdxa");
		checkPunyCode("세계의모든사람들이한국어를이해한다면얼마나좋을까", "989aomsvi5e83db1d2a355cv1e0vak1dwrv93d5xbh15a0dt30a5jpsd879ccm6fea98c");
		checkPunyCode("почемужеонинеговорятпорусски", "b1abfaaepdrnnbgefbaDotcwatmq2g4l");
		checkPunyCode("PorquénopuedensimplementehablarenEspañol", "PorqunopuedensimplementehablarenEspaol-fmd56a");
		checkPunyCode("TạisaohọkhôngthểchỉnóitiếngViệt", "TisaohkhngthchnitingVit-kjcr8268qyxafd2f1b9g");
		checkPunyCode("3年B組金八先生", toUnicode("3B-ww4c5e180e575a65lsy2b")); // Japan
		checkPunyCode("安室奈美恵-with-SUPER-MONKEYS", "-with-SUPER-MONKEYS-pc58ag80a8qai00g7n9n");
		checkPunyCode("Hello-Another-Way-それぞれの場所", "Hello-Another-Way--fc4qua05auwb3674vfr0b");
		checkPunyCode("ひとつ屋根の下2", "2-u9tlzr9756bt3uc0v");
		checkPunyCode("MajiでKoiする5秒前", "MajiKoi5-783gue6qz075azm5e");
		checkPunyCode("パフィーdeルンバ", "de-jg4avhby1noc0d");
		checkPunyCode("そのスピードで", "d9juau41awczczp");
		checkPunyCode("-> $1.00 <-", "-> $1.00 <--");
	}

	private static void checkPunyCode(String test, String polycode) {
		// The prefix is added here because toUnicode leaves any string without it unchanged.
		if (!test.equals(toUnicode("xn--" + polycode))) {
			throw new IllegalStateException();
		}
	}

	public static String toUnicode(String s) {
		if (!s.startsWith("xn--")) {
			return s;
		}
		s = s.substring(4);
		int n = initial_n;
		int bias = initial_bias;
		int i = 0;
		StringBuilder sb = new StringBuilder();
		// Text before the last '-' is copied as basic code points; when there is no '-' (or it
		// sits at index 0), decoding starts at the first character.
		int lastIndex = s.lastIndexOf('-');
		int startAt;
		if (lastIndex > 0) {
			sb.append(s.substring(0, lastIndex));
			startAt = lastIndex + 1;
		} else {
			startAt = 0;
		}
		for (int c = startAt; c < s.length();) {
			int oldi = i;
			int w = 1;
			for (int k = base;; k += base) {
				if (c >= s.length()) {
					throw new IllegalStateException("truncated");
				}
				int digit = digit(s.charAt(c++));
				// Checks that i + digit*w still fits in an int before adding it.
				if (digit > (Integer.MAX_VALUE - i) / w) {
					throw new IllegalStateException("overflow");
				}
				i += digit * w;
				// With the initial bias of 72, k=36 and k=72 give t=1 and k=108 gives 26, so the
				// first digit ends the number only when it is 0.
				int t = k <= bias ? tmin
						: (k >= bias + tmax) ? tmax
								: k - bias;
				if (digit < t) {
					break;
				}
				if (w > Integer.MAX_VALUE / (base - t)) {
					throw new IllegalStateException("overflow");
				}
				w *= (base - t);
			}
			// The number of insertion slots is one more than the code points decoded so far.
			int len = sb.codePointCount(0, sb.length()) + 1;
			bias = adapt(i - oldi, len, oldi == 0);
			if (i / len > Character.MAX_CODE_POINT - n) {
				throw new IllegalStateException("overflow");
			}
			// The quotient moves n forward and the remainder is the position. For example, i=5 and
			// len=2 give n+=2 and i=1.
			n += i / len;
			i %= len;
			sb.insert(sb.offsetByCodePoints(0, i), Character.toChars(n));
			// The next delta counts from just after the character inserted here.
			i++;
		}
		return sb.toString();
	}

	private static int adapt(int delta, int numpoints, boolean firsttime) {
		// For example, a first delta of 1400 becomes 2, then 4 with one point, and the result is
		// 36*4/42 = 3.
		delta = firsttime ? (delta / damp) : (delta / 2);
		delta += delta / numpoints;
		int k = 0;
		while (delta > ((base - tmin) * tmax) / 2) {
			delta /= (base - tmin);
			k += base;
		}
		return k + (base - tmin + 1) * delta / (delta + skew);
	}

	/**
	 * Letters of either case map to 0-25 and digits to 26-35.
	 */
	private static int digit(char c) {
		if (c >= 'a' && c <= 'z') {
			return c - 'a';
		}
		if (c >= '0' && c <= '9') {
        	return c + 26 - '0';
		}
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}
		throw new IllegalStateException("c=" + c);
	}
	
}

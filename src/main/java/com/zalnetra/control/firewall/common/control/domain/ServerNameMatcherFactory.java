/*
 * Turns a textual name spec into the packed byte pattern that ServerNameMatcher walks. Each label
 * is stored as a length byte, with the 0x80 bit marking a trailing-'*' prefix wildcard, followed
 * by the label bytes passed through ServerNameUtils.rfc1123. SpecSplitter supplies labels
 * outermost first, and generate writes them in that order into a reused 256-byte buffer. A "**"
 * label stops the scan and sets includeAllSubdomains. The buffer, the count and the splitter are
 * instance state, so calls on one instance must not overlap.
 */
package com.zalnetra.control.firewall.common.control.domain;

import com.zalnetra.control.firewall.common.id.NameSeparators;
import com.zalnetra.control.firewall.common.id.ServerNameUtils;

import java.util.ArrayList;

/**
 * Make a binary matching string for a pattern
 *
 *
 */
public class ServerNameMatcherFactory {
	public ServerNameMatcherFactory() {
	}

	private final SpecSplitter	specSplitter	= new SpecSplitter();
	private final byte[]		bytes			= new byte[256];
	private int					byteCount		= 0;

	public ServerNameMatcher generate(String pSpec) {
		specSplitter.parse(pSpec);

		// An empty spec, with no labels, yields null rather than a matcher.
		if (specSplitter.getParts().size() == 0) return null;
		boolean includeAllSubdomains = false;

		// scan from outermost (last) label inwards
		byteCount = 0;

		for (int pos = 0; pos < specSplitter.getParts().size(); pos++) {

			String part = specSplitter.getParts().get(pos);

			// most general matcher
			if ("**".equals(part)) {
				// Labels left of "**" are ignored, and any further labels of a name are accepted.
				includeAllSubdomains = true;
				break;
			}

			int len = part.length();

			// "ab*" stores 0x82 followed by 'a' 'b'. A bare "*" stores just 0x80, a zero-length
			// prefix that matches any label. Lengths stay at or below 63 because SpecSplitter
			// truncates, so they never reach the flag bit.
			boolean partialWildcard = len > 0
					&& part.charAt(len - 1) == '*';
			if (partialWildcard) len--;

			// top bit indicates there is a wildcard
			if (byteCount + 1 >= bytes.length) return null;
			if (partialWildcard)
				bytes[byteCount++] = (byte) (len | 0x80);
			else
				bytes[byteCount++] = (byte) len;

			// Overflow of the 256-byte buffer makes the whole spec fail with null.
			if (addBytes(part, len)) {
				// continue
			} else
				return null;
		}

		// The constructor copies only the first byteCount bytes, so reusing the buffer on the next
		// call does not affect this matcher.
		return new ServerNameMatcher(bytes, byteCount,
				includeAllSubdomains);
	}

	private boolean addBytes(String pLabel, int pLen) {
		// The >= test keeps the last slot unused; a label that would fill it is rejected.
		if (byteCount + pLen >= bytes.length) return false;
		// Each char is narrowed to a byte before conversion, so chars above 0xFF lose their high
		// bits.
		for (int e = 0; e < pLen; e++)
			bytes[byteCount++] = ServerNameUtils.rfc1123((byte) pLabel
					.charAt(e));
		return true;
	}

	/**
	 * Splits a spec into labels from the last label backwards, collapsing trailing stars. Labels
	 * longer than 63 characters are cut to a 63-character prefix wildcard.
	 */
	public static final class SpecSplitter {
		private final NameSeparators	separators	= new NameSeparators();
		private final ArrayList<String>	parts		= new ArrayList<>();

		public SpecSplitter() {
		}

		public void parse(String pSpec) {
			separators.reset();
			parts.clear();

			for (int pos = 0; pos < pSpec.length(); pos++)
				separators.add(pos, pSpec.charAt(pos));
			// NameSeparators decides which positions are separators; after flip, next() yields
			// them for the backward scan.
			separators.flip();

			// scan from outermost (last) label inwards
			int lastSep = pSpec.length();
			while (separators.next()) {

				// skip to char after the separator, handle no-label situations
				int start = separators.separatorIndex() + 1;

				// count wildcard characters at end of label
				int wildcardLen = 0;
				// Counts the stars at the end of the current label, e.g. "foo**" gives 2.
				while (lastSep - wildcardLen - 1 >= 0
						&& pSpec.charAt(lastSep - wildcardLen - 1) == '*')
					wildcardLen++;

				// Handles labels made only of stars, or empty, as in "a..b". One or zero stars
				// become "*". Two or more become "**", and splitting stops, so everything to its
				// left is never examined.
				if (lastSep - start == wildcardLen) {
					if (wildcardLen < 2)
						parts.add("*");
					else {
						parts.add("**");
						break;
					}
				} else {

					String part;
					// Trailing stars collapse to one: for "ab***", lastSep - 3 + 1 keeps "ab*".
					if (wildcardLen == 0)
						part = pSpec.substring(start, lastSep);
					else
						part = pSpec.substring(start, lastSep - wildcardLen
								+ 1);
					// Longer labels become a 63-character prefix wildcard. This keeps the stored
					// length within the 7 bits below the wildcard flag.
					if (part.length() > 63) part = part.substring(0, 63) + '*';
					parts.add(part);
				}

				// The next label ends just before the separator that began this one.
				lastSep = start - 1;
			}
		}

		public ArrayList<String> getParts() {
			return parts;
		}

	}

}

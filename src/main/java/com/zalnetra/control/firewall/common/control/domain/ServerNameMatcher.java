package com.zalnetra.control.firewall.common.control.domain;

import com.zalnetra.control.firewall.common.id.ServerNameDecoder;

import java.util.Arrays;

/**
 * Binary string with 0x80 set in the length byte doing a wildcard.
 * 
 * Supports a flag for "accept subdomains"
 * 
 */
public final class ServerNameMatcher {
	/**
	 * One length byte per label, then that many bytes; bit 0x80 of the length marks a wildcard and
	 * the low 7 bits give the prefix length, so "ab*" is stored as 0x82 'a' 'b'.
	 */
	private final byte[]	pattern;

	// when true, accept anything after the end of the list
	private final boolean	includeAllSubdomains;

	public ServerNameMatcher(byte[] pComponents, int pLength,
			boolean pIncludeAllSubdomains) {
		pattern = new byte[pLength];
		// Copied so later writes to the caller's buffer do not change this matcher.
		System.arraycopy(pComponents, 0, pattern, 0, pLength);
		includeAllSubdomains = pIncludeAllSubdomains;
	}

	/**
	 * Returns true if the decoded name matches the pattern
	 * 
	 * @param pDecoder
	 * @return
	 */
	public boolean match(ServerNameDecoder pDecoder) {
		// Reset first so the same decoder can be matched against many patterns.
		pDecoder.reset();

		int matcherPos = 0;

		while (matcherPos < pattern.length) {

			int decoderLabelLen = pDecoder.labelLength();
			// The name ran out of labels before the pattern did.
			if (decoderLabelLen < 0) return false;

			int matcherLabelLen = pattern[matcherPos++] & 0xff;

			boolean wildcard = (matcherLabelLen & 0x80) != 0;

			if (wildcard) {
				matcherLabelLen = matcherLabelLen & 0x7f;
			} else {
				// Only exact labels need equal lengths; a wildcard label lets a longer name label
				// through if its prefix matches.
				if (matcherLabelLen != decoderLabelLen) return false;
			}

			// check the prefix of the name part
			int matchLen = pDecoder.peekLabel(pattern, matcherPos,
					matcherLabelLen);
			if (matchLen != matcherLabelLen) return false;

			matcherPos += matcherLabelLen;

			pDecoder.next();
		}

		// success if we accept additional path or decoder is at end
		return includeAllSubdomains || pDecoder.labelLength() < 0;
	}

	/**
	 * The internal array, not a copy; writing to it changes matching and the hash code.
	 */
	public byte[] getBytes() {
		return pattern;
	}

	public boolean isIncludeAllSubdomains() {
		return includeAllSubdomains;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		result = prime * result + Arrays.hashCode(pattern);
		result = prime * result + (includeAllSubdomains ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerNameMatcher)) return false;
		ServerNameMatcher other = (ServerNameMatcher) obj;
		if (!Arrays.equals(pattern, other.pattern)) return false;
		if (includeAllSubdomains != other.includeAllSubdomains) return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ServerNameMatcher[");
		boolean dot = false;
		int pos = 0;
		while (pos < pattern.length) {
			if (dot)
				b.append('.');
			else
				dot = true;

			// A wildcard label prints with a trailing '*', so 0x82 'a' 'b' shows as "ab*".
			int labelLen = pattern[pos++] & 0xff;
			boolean wildcard = (labelLen & 0x80) != 0;
			if (wildcard) labelLen &= 0x7f;

			for (int e = 0; e < labelLen; e++)
				b.append((char) (pattern[pos++] & 0xff));
			if (wildcard) b.append('*');
		}
		if (includeAllSubdomains) b.append(" acceptMore");
		b.append("]");
		return b.toString();
	}
}

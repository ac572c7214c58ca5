/*
 * Encodes a dotted string as length-prefixed labels, in the string's order, into a fixed 256-byte
 * buffer; set lets a ServerNameDecoder read that same buffer without copying it.
 */
package com.zalnetra.control.firewall.common.id;

import java.util.Arrays;

/**
 * The <code>ServerNameEncoder</code> allows to encode fully qualified
 * domain names as used by the DNS (fragment of RFC 1035 4.1.3) subsystem.
 */
public class ServerNameEncoder {
	final byte[] bytes = new byte[256];
	int length;
	
	public int getLength() {
		return length;
	}
	
	/* --- Construction --- */

	public ServerNameEncoder fromReversedName(final String name) {
		int len = 0;
		
		for (int end, start=0;start<name.length();start=end+1) {
			end = name.indexOf('.', start);
			if (end<0) {
				end = name.length();
			}
			// A leading or doubled dot, a label over 63 chars, or a name over 256 bytes leaves
			// length 0; a trailing dot just ends the loop.
			if (end-start==0 || end-start>63 || len+1+end-start>256) {
				length = 0;
				return this;
			}
			bytes[len++] = (byte) (end-start);
			for (int i=start;i<end;i++) {
				bytes[len++] = (byte) name.charAt(i);
			}
		}
		this.length = len;
		return this;
	}

	public void set(final ServerNameDecoder result) {
		result.set(bytes, 0, length);
	}
    
    public byte[] copyName() {
        byte[] data = Arrays.copyOf(this.bytes, this.length);
        return data;
    }
    
}

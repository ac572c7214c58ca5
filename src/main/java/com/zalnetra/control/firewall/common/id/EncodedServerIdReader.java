/*
 * Reads an id in two steps: preload takes the 4-byte type and 4-byte length, and returns the
 * length so the caller can check that enough bytes are available; load then reads the body. load
 * returns null when the length exceeds MAX_LENGTH and leaves the body bytes unread.
 */
package com.zalnetra.control.firewall.common.id;

import java.nio.ByteBuffer;

public final class EncodedServerIdReader {
	public int type;
	public int length;
	
	public EncodedServerIdReader() {}
	
	public int preload(ByteBuffer buffer) {
		type = buffer.getInt();
		length = buffer.getInt();
		
		return length;
	}
	
	public EncodedServerId load(ByteBuffer buffer) {
		if (length > EncodedServerId.MAX_LENGTH)
			return null;
		return new EncodedServerId(type, length, buffer);
	}

}

/*
 * Writes an id as a 4-byte type, a 4-byte length and then its valid bytes, either to a ByteBuffer
 * or to a file writer; this is the layout EncodedServerIdReader expects.
 */
package com.zalnetra.control.firewall.common.id;

import com.zalnetra.control.firewall.data.common.file.ZalnetraBinaryFileWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class EncodedServerIdWriter {
	private EncodedServerIdWriter() {}

	/**
	 * Size in bytes of what putInto writes: the 8-byte header plus the body.
	 */
	public static int putIntoLength(EncodedServerId id) {
		return 8 + id.length;
	}
	
	public static void putInto(ByteBuffer buffer, EncodedServerId id) {
		buffer.putInt(id.type);
		buffer.putInt(id.length);
		buffer.put(id.bytes, 0, id.length);
	}

	public static void putInto(ZalnetraBinaryFileWriter fileWriter, EncodedServerId id) throws IOException {
		fileWriter.putInt(id.type);
		fileWriter.putInt(id.length);
		fileWriter.putBytes(id.bytes, 0, id.length);
	}
}

package com.zalnetra.control.firewall.data.mdm;

import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFileWriter;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer for generating mdm commands files.
 */
public class MDMCommandsWriter {
	
	static final int TAG_MDMCOMMANDS_DEVICEAUTHHASH = 8;
	static final int TAG_MDMCOMMANDS_LOCK = 13;
	static final int TAG_MDMCOMMANDS_WIPE = 14;
	static final int TAG_MDMCOMMANDS_BUZZ = 15;

	private final TaggedBinaryFileWriter writer;
	
	/**
	 * Use custom writer.
	 * @param writer custom writer
	 */
	public MDMCommandsWriter(TaggedBinaryFileWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Use default writer.
	 */
	public MDMCommandsWriter() {
		this(new TaggedBinaryFileWriter());
	}
	
	/**
	 * Create a mdm commands document.
	 * @param out out output stream to write to
	 * @param mdmCommand the MDM command
	 * @param counter the counter
	 * @param deviceAuthHash the device auth hash
	 * @throws IOException
	 */
	public void create(OutputStream out, MDMCommand mdmCommand, long counter, byte[] deviceAuthHash) throws IOException {
		writer.open(out, TopTags.TF20);
		
		// Declared size is the encoded counter length plus one byte each for the flags and the
		// command id, plus the hash length. deviceAuthHash must be non-null because its length is
		// read here.
		int size = BinaryCoder.encodeLongSize(counter) + 1 + 1 + deviceAuthHash.length;
		writer.startTag(TopTags.TAG_MDMCOMMAND, size);
		// Flags are always written as 0.
		BinaryCoder.encodeUInt(writer.getBuffer(), 0);
		BinaryCoder.encodeUInt(writer.getBuffer(), mdmCommand.id);
		BinaryCoder.encodeLong(writer.getBuffer(), counter);
		// The hash is written as a child of the command tag, which is the only place the parser looks for
		// it.
		writer.startTag(TAG_MDMCOMMANDS_DEVICEAUTHHASH, deviceAuthHash.length);
		writer.getBuffer().put(deviceAuthHash);
		writer.endTag(false);
		
		writer.close();
	}
}

package com.zalnetra.control.firewall.data.mdm;

import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFilePullParser;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parser used to read mdm command files.
 */
public class MDMCommandsParser {
	
	private int flags;
	private MDMCommand command;
	private long counter;
	private byte[] deviceAuthHash;

	/**
	 * Parse a mdm commands file.
	 * @param input the input stream to read 
	 * @throws InvalidTaggedBinaryFileException
	 * @throws IOException
	 */
	public void read(InputStream input) throws InvalidTaggedBinaryFileException, IOException {
		read(null, input);
	}

	/**
	 * Parse a mdm commands file.
	 * @param parser the parser to use
	 * @param input the input stream to read 
	 * @throws InvalidTaggedBinaryFileException
	 * @throws IOException
	 */
	public void read(TaggedBinaryFilePullParser parser, InputStream input) throws InvalidTaggedBinaryFileException, IOException {
		
		if (parser == null) {
			parser = new TaggedBinaryFilePullParser();
		}
		
		int tag;
		
		// Reset every field before parsing so a reused parser never keeps values from an earlier
		// file. Without a hash child, the hash stays null.
		this.flags = 0;
		this.command = null;
		this.counter = 0;
		this.deviceAuthHash = null;
		
		parser.read(input, TopTags.TF20);
		tag = parser.next();
		while (tag != TaggedBinaryFilePullParser.END_FILE) {
			if (tag == TaggedBinaryFilePullParser.START_TAG) {
				switch (parser.getTagId()) {
				case TopTags.TAG_MDMCOMMAND:
					// Read order must match MDMCommandsWriter.create: flags, then command id, then
					// counter, all from the same tag buffer.
					this.flags = BinaryCoder.decodeUInt(parser.getTagBuffer());
					this.command = MDMCommand.fromId(BinaryCoder.decodeUInt(parser.getTagBuffer()));
					this.counter = BinaryCoder.decodeLong(parser.getTagBuffer());
					// Children are read only after the header values. The hash is nested inside
					// the MDM command tag, not at the top level.
					parseMDMCommandChildren(parser);
					break;
				}
				// don't care about any other tag at this level
				tag = parser.nextSameLevelStart();
			}
			else {
				tag = parser.next();
			}
		}
	}
	
	private void parseMDMCommandChildren(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException {
		
		int tag = parser.next();
		// Stops at the first event that is not a start tag, which ends the command tag's children.
		while (tag == TaggedBinaryFilePullParser.START_TAG) {
			switch (parser.getTagId()) {
			case MDMCommandsWriter.TAG_MDMCOMMANDS_DEVICEAUTHHASH:
				// Copies the whole remaining tag buffer. A later hash child replaces an earlier
				// one.
				this.deviceAuthHash = new byte[parser.getTagBuffer().remaining()];
				parser.getTagBuffer().get(this.deviceAuthHash);
				break;
			}
			// don't care about any other tag at this level
			tag = parser.nextSameLevelStart();
		}
	}

	/**
	 * @return the MDM command in this file
	 */
	public MDMCommand getCommand() {
		return command;
	}
	
	/**
	 * @return the counter
	 */
	public long getCounter() {
		return counter;
	}

	/**
	 * @return the device auth hash or null if there is no device auth hash
	 */
	public byte[] getDeviceAuthHash() {
		return deviceAuthHash;
	}
}

/*
 * Reads a site update file in the tagged binary format. It takes the flags and time from the site
 * update tag, and builds one ServerNameClassification for each server name child that carries a
 * name tag. read resets the state and walks the top-level tags, parseSiteUpdate walks the children
 * of the update tag, and parseServerNameClassification decodes each entry and its nested name. All
 * three share the one parser instance, so each method continues from where the previous one left
 * the parser's position.
 */
package com.zalnetra.control.firewall.data.site;

import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFilePullParser;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Parser used to read site update files.
 */
public final class SiteUpdateParser {

	private int flags;
	private long time;
	private final ArrayList<ServerNameClassification> serverNames;
	private final TaggedBinaryFilePullParser parser;
	
	public SiteUpdateParser(TaggedBinaryFilePullParser parser) {
		this.serverNames = new ArrayList<ServerNameClassification>();
		this.parser = parser;
	}
	
	public SiteUpdateParser() {
		this(new TaggedBinaryFilePullParser());
	}

	public void read(InputStream input) throws InvalidTaggedBinaryFileException, IOException {

		int tag;
		
		this.flags = 0;
		this.time = 0;
		// Clearing the list lets one instance be reused across files. The list returned by
		// getServerNameClassifications is this same object, so its contents change on the next
		// read.
		this.serverNames.clear();

		this.parser.read(input, TopTags.TF20);
		tag = parser.next();
		while (tag != TaggedBinaryFilePullParser.END_FILE) {
			if (tag == TaggedBinaryFilePullParser.START_TAG) {
				switch (parser.getTagId()) {
				case TopTags.TAG_SITEUPDATE:
					// Flags are decoded before time, matching the order SiteUpdateWriter writes
					// them ahead of the children.
					this.flags = BinaryCoder.decodeUInt(parser.getTagBuffer());
					this.time = BinaryCoder.decodeULong(parser.getTagBuffer());
					parseSiteUpdate();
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
	
	private void parseSiteUpdate() throws InvalidTaggedBinaryFileException, IOException {

		// The time is taken once per update, so every entry in that update gets an expiration
		// relative to the same instant.
		long currentTime = System.currentTimeMillis();

		int tag = this.parser.next();
		while (tag == TaggedBinaryFilePullParser.START_TAG) {
			switch (parser.getTagId()) {
			case SiteUpdateWriter.TAG_SITEUPDATE_SERVERNAME:
				parseServerNameClassification(parser, currentTime);
				break;
			}
			// don't care about any other tag at this level
			tag = parser.nextSameLevelStart();
		}
	}
	
	private void parseServerNameClassification(TaggedBinaryFilePullParser parser, long currentTime) throws InvalidTaggedBinaryFileException, IOException {

		ByteBuffer buffer = parser.getTagBuffer();
		int classification = BinaryCoder.decodeUInt(buffer);
		// The wire value is an offset. For example, an offset of 60000 parsed at 1000000 ms
		// becomes an expiration of 1060000.
		long expiration = BinaryCoder.decodeULong(buffer) + currentTime;
		long securityCategories = BinaryCoder.decodeULong(buffer);
		long objectionableCategories = BinaryCoder.decodeULong(buffer);

		byte[] name = null;
		int tag = parser.next();
		while (tag == TaggedBinaryFilePullParser.START_TAG) {
			buffer = parser.getTagBuffer();
			switch (parser.getTagId()) {
			case SiteUpdateWriter.TAG_SERVERNAME_NAME:
				name = new byte[buffer.remaining()];
				buffer.get(name);
				break;
			}
			// don't care about any other tag at this level
			tag = parser.nextSameLevelStart();
		}
		// An entry with no name child is dropped, even though its header values were already
		// consumed.
		if (name != null) {
			this.serverNames.add(new ServerNameClassification(name, classification, expiration, securityCategories, objectionableCategories));
		}
	}

	/**
	 * @return the flags of this update
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * @return the update time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return list of server name classifications in this update
	 */
	public ArrayList<ServerNameClassification> getServerNameClassifications() {
		return this.serverNames;
	}
}

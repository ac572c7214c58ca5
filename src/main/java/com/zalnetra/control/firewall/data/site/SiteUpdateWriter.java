package com.zalnetra.control.firewall.data.site;

import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFileWriter;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Write a site update file.
 */
public final class SiteUpdateWriter {

	static final int TAG_SITEUPDATE_SERVERNAME = 1;
	/**
	 * Shares id 1 with TAG_SITEUPDATE_SERVERNAME. This works because the name tag is nested inside
	 * a server name tag and is only looked up at that level.
	 */
	static final int TAG_SERVERNAME_NAME = 1;

	private final TaggedBinaryFileWriter writer;
	
	/**
	 * Use custom writer.
	 * @param writer custom writer
	 */
	public SiteUpdateWriter(TaggedBinaryFileWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Use default writer.
	 */
	public SiteUpdateWriter() {
		this(new TaggedBinaryFileWriter());
	}

	/**
	 * Open the document.
	 */
	public void open(OutputStream out) throws IOException {
		writer.open(out, TopTags.TF20);
	}

	/**
	 * Write a site update.
	 * @param time the update time
	 * @param serverNames list of server names to write
	 * @throws IOException 
	 */
	public void add(long time, List<ServerNameClassification> serverNames) throws IOException {
		// Flags are always written as 0.
		writer.startTag(TopTags.TAG_SITEUPDATE, 8);
		BinaryCoder.encodeUInt(writer.getBuffer(), 0);
		BinaryCoder.encodeULong(writer.getBuffer(), time);
		// A null or empty list writes an update tag with no server names.
		if (serverNames != null && !serverNames.isEmpty()) {
			for (ServerNameClassification serverNameClassification : serverNames) {
				writeServerNameClassification(writer, TAG_SITEUPDATE_SERVERNAME, time, serverNameClassification);
			}
		}
		// end site update
		writer.endAllTags(true);
	}

	/**
	 * Write a server name classification.
	 * @param writer the writer to use
	 * @param tag the tag id to write
	 * @param time the update time; the expiration is written relative to it
	 * @param serverNameClassification the classification to write, skipped if null
	 * @throws IOException 
	 */
	private static void writeServerNameClassification(TaggedBinaryFileWriter writer, int tag, long time, ServerNameClassification serverNameClassification) throws IOException {
	
		// Null entries in the list are skipped and produce no tag.
		if (serverNameClassification == null) {
			return;
		}
	
		writer.startTag(tag, 8);
		BinaryCoder.encodeUInt(writer.getBuffer(), serverNameClassification.getClassification());
		// Stored relative to the update time. For example, expiration 1,060,000 with time
		// 1,000,000 writes 60000. Expiration is expected to be no earlier than time, since the
		// difference goes into an unsigned field.
		BinaryCoder.encodeULong(writer.getBuffer(), serverNameClassification.getExpiration() - time);
		BinaryCoder.encodeULong(writer.getBuffer(), serverNameClassification.getSecurityCategories());
		BinaryCoder.encodeULong(writer.getBuffer(), serverNameClassification.getObjectionableCategories());
		
		// getName must be non-null. The name is written as a child of the server name tag, after
		// the four header values.
		writer.startTag(TAG_SERVERNAME_NAME, serverNameClassification.getName().length);
		writer.getBuffer().put(serverNameClassification.getName());
		writer.endTag(false);
		
		// Closes the server name tag, so the next entry is written as its sibling.
		writer.endTag(false);
	}

	/**
	 * Finish the document.
	 * @throws IOException 
	 */
	public void close() throws IOException {
		writer.close();
	}
}

package com.zalnetra.control.firewall.data.site;

import com.zalnetra.control.firewall.common.id.ServerNameDecoder;
import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFileWriter;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write a site query file.
 */
public final class SiteQueryWriter {

	static final int TAG_SITEQUERY_NAME = 1;
	static final int TAG_SITEQUERY_ACCOUNTID = 3;

	/*
	 * Site query flag bits. When the category blocks bit is set, the
	 * enforced security and compliance category bitmasks follow the flags.
	 */
	static final int FLAGS_SAVE_SECURITY_QUERY_RESULT = (1 << 0);
	static final int FLAGS_SITEQUERY_SERVERQUERY = (1 << 1);
	static final int FLAGS_SITEQUERY_CATEGORYBLOCKS = (1 << 2);
	static final int FLAGS_SITEQUERY_ALLOWHINTS = (1 << 4);

	private final TaggedBinaryFileWriter writer;
	
	/**
	 * Use custom writer.
	 * @param writer custom writer
	 */
	public SiteQueryWriter(TaggedBinaryFileWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Use default writer.
	 */
	public SiteQueryWriter() {
		this(new TaggedBinaryFileWriter());
	}

	/**
	 * Open the document.
	 */
	public void open(OutputStream out) throws IOException {
		writer.open(out, TopTags.TF20);
	}

	/**
	 * Writes one query tag. The server query and category blocks bits are always set, so both
	 * bitmasks always follow the flags, as SiteQueryParser expects. At most maxRemaining names are
	 * taken from decoders, in array order. Zero or a negative value writes none.
	 */
	public void add(long accountId, long enforcedSecurityCategories, long enforcedComplianceCategories, boolean allowHints, ServerNameDecoder[] decoders, int maxRemaining) throws IOException {

		int flags;

		writer.startTag(TopTags.TAG_SITEQUERY, 1);

		flags = FLAGS_SITEQUERY_SERVERQUERY | FLAGS_SITEQUERY_CATEGORYBLOCKS;
		if (allowHints) {
			flags |= FLAGS_SITEQUERY_ALLOWHINTS;
		}

		BinaryCoder.encodeUInt(writer.getBuffer(), flags);
		BinaryCoder.encodeULong(writer.getBuffer(), enforcedSecurityCategories);
		BinaryCoder.encodeULong(writer.getBuffer(), enforcedComplianceCategories);

		// A negative accountId omits the tag, and the parser then reports -1.
		if (accountId >= 0) {
			writer.startTag(TAG_SITEQUERY_ACCOUNTID, 5);
			BinaryCoder.encodeULong(writer.getBuffer(), accountId);
			writer.endTag(false);
		}
		
		// A null or empty decoders array writes a query with no names.
		if (decoders != null && decoders.length > 0) {
			for (int index = 0; index < maxRemaining && index < decoders.length; index++) {
				writer.startTag(TAG_SITEQUERY_NAME, decoders[index].length());
				decoders[index].putName(writer.getBuffer());
				writer.endTag(false);
			}
		}

		// end site query
		writer.endAllTags(true);
	}

	/**
	 * Finish the document.
	 * @throws IOException 
	 */
	public void close() throws IOException {
		writer.close();
	}
}

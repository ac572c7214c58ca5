package com.zalnetra.control.firewall.data.site;

import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFilePullParser;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parser used to read site query files.
 */
public final class SiteQueryParser {

	private int flags;
	private long enforcedSecurityCategories;
	private long enforcedComplianceCategories;
	private ArrayList<byte[]> names;
	private long accountId;

	public SiteQueryParser() {
		this.names = new ArrayList<byte[]>();
	}

	/**
	 * Parse a site query file.
	 * @param input the input stream to read
	 */
	public void read(InputStream input) throws InvalidTaggedBinaryFileException, IOException {
		read(null, input);
	}

	/**
	 * Parse a site query file.
	 * @param parser the parser to use
	 * @param input the input stream to read
	 */
	public void read(TaggedBinaryFilePullParser parser, InputStream input) throws InvalidTaggedBinaryFileException, IOException {
		
		if (parser == null) {
			parser = new TaggedBinaryFilePullParser();
		}
		
		int tag;

		// Reset before parsing so a reused parser starts clean. The names list is cleared rather
		// than replaced, so callers holding it see it emptied. An accountId of -1 means no account
		// tag was found.
		this.flags = 0;
		this.enforcedSecurityCategories = 0;
		this.enforcedComplianceCategories = 0;
		this.names.clear();
		this.accountId = -1;
		
		parser.read(input, TopTags.TF20);
		tag = parser.next();
		while (tag != TaggedBinaryFilePullParser.END_FILE) {
			if (tag == TaggedBinaryFilePullParser.START_TAG) {
				switch (parser.getTagId()) {
				case TopTags.TAG_SITEQUERY:
					// Flags must be decoded first because hasCategoryBlocks reads this.flags.
					this.flags = BinaryCoder.decodeUInt(parser.getTagBuffer());
				
					// The two bitmasks follow the flags only when the category blocks bit is set.
					// Otherwise they stay 0 and no bytes are consumed for them.
					if (hasCategoryBlocks()) {
						this.enforcedSecurityCategories = BinaryCoder.decodeULong(parser.getTagBuffer());
						this.enforcedComplianceCategories = BinaryCoder.decodeULong(parser.getTagBuffer());
					}
					
					// Account id and names are children of the query tag and are read after its header
					// values.
					parseSiteQuery(parser);
					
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

	private void parseSiteQuery(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException {
		
		int tag = parser.next();
		while (tag == TaggedBinaryFilePullParser.START_TAG) {
			switch (parser.getTagId()) {
			case SiteQueryWriter.TAG_SITEQUERY_ACCOUNTID:
				// A later account id tag overwrites an earlier one.
				this.accountId = BinaryCoder.decodeULong(parser.getTagBuffer());
				break;
			case SiteQueryWriter.TAG_SITEQUERY_NAME:
				// Each name tag adds one entry in file order. Duplicates are kept.
				byte[] nameBytes = new byte[parser.getTagBuffer().remaining()];
				parser.getTagBuffer().get(nameBytes, 0, nameBytes.length);
				names.add(nameBytes);
				break;
			}
			// don't care about any other tag at this level
			tag = parser.nextSameLevelStart();
		}
	}

	/**
	 * @return true if the result of this query should be stored
	 */
	public boolean isSaveSecurityQueryResult() {
		return ((this.flags & SiteQueryWriter.FLAGS_SAVE_SECURITY_QUERY_RESULT) != 0);
	}

	/**
	 * @return true if this is a server query
	 */
	public boolean isServerQuery() {
		return ((this.flags & SiteQueryWriter.FLAGS_SITEQUERY_SERVERQUERY) != 0);
	}
	
	/**
	 * @return true if the result of this query has category blocks
	 */
	public boolean hasCategoryBlocks() {
		return ((this.flags & SiteQueryWriter.FLAGS_SITEQUERY_CATEGORYBLOCKS) != 0);
	}

	/**
	 * @return true if the allow hints flag is set
	 */
	public boolean isAllowHints() {
		return ((this.flags & SiteQueryWriter.FLAGS_SITEQUERY_ALLOWHINTS) != 0);
	}

	/**
	 * @return security category bitmask that was enforced when this query was created
	 */
	public long getEnforcedSecurityCategories() {
		return enforcedSecurityCategories;
	}
	
	/**
	 * @return compliance category bitmask that was enforced when this query was created
	 */
	public long getEnforcedComplianceCategories() {
		return enforcedComplianceCategories;
	}	
	
	/**
	 * @return server names in wire format
	 */
	public ArrayList<byte[]> getNames() {
		// Returns the internal list, which the next read clears.
		return names;
	}

	/**
	 * @return the account id or -1 if none
	 */
	public long getAccountId() {
		return accountId;
	}
}

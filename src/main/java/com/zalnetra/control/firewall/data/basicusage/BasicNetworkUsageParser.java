/*
 * Reads a tagged binary stream opened under TopTags.TF2U as a pull parser. read() loads the stream
 * and fetches the first event; the caller then loops on hasNext() and next() and inspects the
 * public fields after each call. next() decodes each recognised top-level tag into the shared
 * public fields, so those fields describe only the most recent tag, and fields a tag does not
 * carry keep their earlier values. The nested event classes are immutable value holders that
 * BasicNetworkUsageWriter turns back into tags in the same field order.
 */
package com.zalnetra.control.firewall.data.basicusage;

import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFilePullParser;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.InputStream;

public final class BasicNetworkUsageParser {

	/**
	 * Common base so that the writer's add() can accept any event; it declares no members of its
	 * own.
	 */
	public static abstract class AbstractNetworkUsageEvent {

	}

	/**
	 * Holds the fields of a TAG_SENTFROM record: a period id and a uid, with no context, wall time
	 * or network data.
	 */
	public static final class SentFromEvent extends AbstractNetworkUsageEvent {
		public final long uid;
		public final int periodId;

		public SentFromEvent(long uid, int periodId) {
			this.uid = uid;
			this.periodId = periodId;
		}
	}

	/**
	 * Shared fields of the cap, uncap and usage-record events, matching the fixed prefix that each
	 * of those tags starts with.
	 */
	public static abstract class NetworkUsageEvent extends
		AbstractNetworkUsageEvent {
		public final long uid;
		public final long deviceWallTime;
		public final int periodId;
		public final int contextId;
		public final int networkType;
		public final String mobileNetworkIdentifier;

		public NetworkUsageEvent(long uid, long deviceWallTime, int periodId,
			int contextId, int networkType, String mobileNetworkIdentifier) {
			this.uid = uid;
			this.deviceWallTime = deviceWallTime;
			this.periodId = periodId;
			this.contextId = contextId;
			this.networkType = networkType;
			this.mobileNetworkIdentifier = mobileNetworkIdentifier;
		}
	}

	/**
	 * Event for TAG_NEWCAP; the writer stores hardCap true as flags 0 and false as
	 * FLAG_CAP_SOFTCAP.
	 */
	public static final class CapEvent extends NetworkUsageEvent {
		public final long breachedLimit;
		public final boolean hardCap;

		public CapEvent(long uid, long deviceWallTime, int periodId,
			int contextId, int networkType, String mobileNetworkIdentifier,
			long breachedLimit, boolean hardCap) {

			super(uid, deviceWallTime, periodId, contextId, networkType,
				mobileNetworkIdentifier);
			this.breachedLimit = breachedLimit;
			this.hardCap = hardCap;
		}
	}

	public static final class UncapEvent extends NetworkUsageEvent {
		public UncapEvent(long uid, long deviceWallTime, int periodId,
			int contextId, int networkType, String mobileNetworkIdentifier) {

			super(uid, deviceWallTime, periodId, contextId, networkType,
				mobileNetworkIdentifier);
		}
	}

	/**
	 * Event for TAG_USAGERECORD. The constructor takes capStatus before serverChecks, which
	 * differs from the field declaration order, so positional callers must follow the parameter
	 * list.
	 */
	public static final class BasicVPNStatistics extends NetworkUsageEvent {
		public final long txBytes;
		public final long rxBytes;
		public final long txTetheringBytes;
		public final long rxTetheringBytes;
		public final long serverChecks;
		public final long securityBlocks;
		public final long c2Blocks;
		public final int capStatus;

		public BasicVPNStatistics(long uid, long deviceWallTime, int periodId,
			int contextId, int networkType, String mobileNetworkIdentifier,
			long txBytes, long rxBytes, long txTetheringBytes,
			long rxTetheringBytes, int capStatus, long serverChecks,
			long securityBlocks, long c2Blocks) {

			super(uid, deviceWallTime, periodId, contextId, networkType,
				mobileNetworkIdentifier);

			this.txBytes = txBytes;
			this.rxBytes = rxBytes;
			this.txTetheringBytes = txTetheringBytes;
			this.rxTetheringBytes = rxTetheringBytes;
			this.serverChecks = serverChecks;
			this.securityBlocks = securityBlocks;
			this.c2Blocks = c2Blocks;
			this.capStatus = capStatus;
		}
	}

	/**
	 * The flag values overlap across tags: FLAG_CAP_SOFTCAP is checked only for cap tags and the
	 * FLAG_USAGERECORD bits only for usage records, so 0x01 means soft cap in one and tethering
	 * data in the other.
	 */
	public static final int FLAG_CAP_SOFTCAP = 0x01;
	public static final int FLAG_USAGERECORD_TETHERINGDATA = 0x01;
	public static final int FLAG_USAGERECORD_CAPSTATUS = 0x02;
	public static final int FLAG_USAGERECORD_SERVERCHECKS = 0x04;
	public static final int FLAG_USAGERECORD_SECURITYBLOCKS = 0x08;
	public static final int FLAG_USAGERECORD_C2BLOCKS = 0x10;

	/**
	 * Top-level tag ids that next() dispatches on; a start tag with any other id is left
	 * undecoded.
	 */
	public static final int TAG_SENTFROM = 12;
	public static final int TAG_NEWCAP = 13;
	public static final int TAG_UNCAP = 14;
	public static final int TAG_USAGERECORD = 15;
	public static final int TAG_LEGACYUSAGERECORD = 16;
	public static final int TAG_LEGACYCAP = 17;

	private final TaggedBinaryFilePullParser parser =
		new TaggedBinaryFilePullParser();
	/**
	 * Id of the most recent start tag; it stays set while next() passes over non-start events.
	 */
	public int tagId;
	/**
	 * Current pull-parser event code, compared against START_TAG and END_FILE.
	 */
	public int event;

	public int flags;

	public int periodId;
	public int contextId;
	public long uid;
	public long deviceWallTime;
	public int networkType;
	public String mobileNetworkIdentifier;
	public long breachedLimit;
	public boolean hardCap;
	/**
	 * Written only by legacy usage records.
	 */
	public long totalUsage;
	public long txBytes;
	public long rxBytes;
	public long txTetheringBytes;
	public long rxTetheringBytes;
	public long serverChecks;
	public long securityBlocks;
	public long c2Blocks;
	public int capStatus;
	/**
	 * False when the usage record lacked FLAG_USAGERECORD_CAPSTATUS; in that case capStatus still
	 * holds the previous record's value.
	 */
	public boolean hasCapStatus;

	/**
	 * Values of a usage record's optional string subtags, reset to null at the start of each
	 * usage-record decode.
	 */
	public String configurationLoadError;
	public String configurationDomestic;

	/**
	 * Must be called before hasNext() or next(). It primes event with the first pull-parser event,
	 * so hasNext() gives a meaningful answer straight away.
	 */
	public void read(InputStream inputStream)
		throws InvalidTaggedBinaryFileException, IOException {

		parser.read(inputStream, TopTags.TF2U);

		event = parser.next();
	}

	public boolean hasNext() {
		return (event != TaggedBinaryFilePullParser.END_FILE);
	}

	/**
	 * A start tag fills fields according to its id, and the cursor then moves on with
	 * nextSameLevelStart(); any other event just advances with next(). Fields therefore change
	 * only after start tags, so callers should check tagId or isServerSummaryTag() before reading
	 * them. An unknown id updates tagId but leaves every other field unchanged.
	 */
	public void next() throws InvalidTaggedBinaryFileException, IOException {

		if (event == TaggedBinaryFilePullParser.START_TAG) {
			tagId = parser.getTagId();
			switch (parser.getTagId()) {
				case TAG_SENTFROM:
					decodeSentFromTag();
					break;
				case TAG_USAGERECORD:
					decodeUsageRecordTag();
					break;
				case TAG_LEGACYUSAGERECORD:
					decodeLegacyUsageRecordTag();
					break;
				case TAG_LEGACYCAP:
					decodeLegacyCapTag();
					break;
				case TAG_NEWCAP:
					decodeNewCapTag();
					break;
				case TAG_UNCAP:
					decodeUncapTag();
					break;
			}

			event = parser.nextSameLevelStart();
		}
		else {
			event = parser.next();
		}
	}

	/**
	 * Answers for the last start tag seen: true for ids 15, 13 and 14 (usage record, new cap,
	 * uncap) and false for sent-from and both legacy tags.
	 */
	public boolean isServerSummaryTag() {
		return (tagId == BasicNetworkUsageParser.TAG_USAGERECORD ||
			tagId == BasicNetworkUsageParser.TAG_NEWCAP ||
			tagId == BasicNetworkUsageParser.TAG_UNCAP);
	}

	private void decodeSentFromTag() throws InvalidTaggedBinaryFileException,
		IOException {

		// The field order must match addSentFromEvent: flags, then period id, then the uid as a
		// fixed eight-byte long rather than a variable-length number. Flags is read, but no bit of
		// it is checked here.
		flags = BinaryCoder.decodeUInt(parser.getTagBuffer());
		periodId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		uid = parser.getTagBuffer().getLong();
	}

	private void decodeUsageRecordTag() throws InvalidTaggedBinaryFileException,
		IOException {

		// The prefix order is flags, period, context, fixed-width uid, wall time, network type,
		// identifier, the same as in the cap and uncap tags.
		flags = BinaryCoder.decodeUInt(parser.getTagBuffer());
		periodId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		contextId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		uid = parser.getTagBuffer().getLong();
		deviceWallTime = BinaryCoder.decodeULong(parser.getTagBuffer());
		networkType = BinaryCoder.decodeUInt(parser.getTagBuffer());
		decodeMobileNetworkIdentifier();

		txBytes = BinaryCoder.decodeULong(parser.getTagBuffer());
		rxBytes = BinaryCoder.decodeULong(parser.getTagBuffer());

		// Optional fields follow in bit order 0x01 to 0x10, and each is present only if its bit is
		// set. For flags 0x05, the tethering pair is read and then serverChecks; capStatus,
		// securityBlocks and c2Blocks are absent, so those counters become 0 and hasCapStatus
		// becomes false.
		if ((flags & FLAG_USAGERECORD_TETHERINGDATA) != 0) {
			txTetheringBytes = BinaryCoder.decodeULong(parser.getTagBuffer());
			rxTetheringBytes = BinaryCoder.decodeULong(parser.getTagBuffer());
		}
		else {
			txTetheringBytes = 0;
			rxTetheringBytes = 0;
		}

		if ((flags & FLAG_USAGERECORD_CAPSTATUS) != 0) {
			hasCapStatus = true;
			capStatus = BinaryCoder.decodeUInt(parser.getTagBuffer());
		}
		else {
			hasCapStatus = false;
		}

		if ((flags & FLAG_USAGERECORD_SERVERCHECKS) != 0)
			serverChecks = BinaryCoder.decodeULong(parser.getTagBuffer());
		else
			serverChecks = 0;

		if ((flags & FLAG_USAGERECORD_SECURITYBLOCKS) != 0)
			securityBlocks = BinaryCoder.decodeULong(parser.getTagBuffer());
		else
			securityBlocks = 0;

		if ((flags & FLAG_USAGERECORD_C2BLOCKS) != 0)
			c2Blocks = BinaryCoder.decodeULong(parser.getTagBuffer());
		else
			c2Blocks = 0;

		// Reset before the scan so that a record without these subtags does not inherit strings
		// from an earlier record.
		configurationLoadError = null;
		configurationDomestic = null;

		// Optional string subtags: 18 = load error, 17 = domestic configuration
		for (int nextSubtagEvent = parser.next();
			nextSubtagEvent == TaggedBinaryFilePullParser.START_TAG;
			nextSubtagEvent = parser.nextSameLevelStart()) {

			// The loop steps into the child tags with next() and runs while each event is a start
			// tag; subtag ids other than 18 and 17 are skipped without decoding.
			switch (parser.getTagId()) {
				case 18:
					configurationLoadError = parser.decodeStringTag();
					break;
				case 17:
					configurationDomestic = parser.decodeStringTag();
					break;
			}
		}
	}

	private void decodeNewCapTag() throws InvalidTaggedBinaryFileException,
		IOException {

		flags = BinaryCoder.decodeUInt(parser.getTagBuffer());
		periodId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		contextId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		uid = parser.getTagBuffer().getLong();
		deviceWallTime = BinaryCoder.decodeULong(parser.getTagBuffer());
		networkType = BinaryCoder.decodeUInt(parser.getTagBuffer());
		decodeMobileNetworkIdentifier();

		breachedLimit = BinaryCoder.decodeULong(parser.getTagBuffer());
		// A clear flag bit means a hard cap; this is the inverse of the writer setting
		// FLAG_CAP_SOFTCAP for a soft cap.
		hardCap = ((flags & FLAG_CAP_SOFTCAP) == 0);
	}

	private void decodeUncapTag() throws InvalidTaggedBinaryFileException,
		IOException {

		flags = BinaryCoder.decodeUInt(parser.getTagBuffer());
		periodId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		contextId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		uid = parser.getTagBuffer().getLong();
		deviceWallTime = BinaryCoder.decodeULong(parser.getTagBuffer());
		networkType = BinaryCoder.decodeUInt(parser.getTagBuffer());
		decodeMobileNetworkIdentifier();
	}

	/**
	 * Legacy usage records carry no flags, uid or wall time. Only periodId, contextId and
	 * totalUsage change, so every other field keeps its value from earlier tags.
	 */
	private void decodeLegacyUsageRecordTag() {
		periodId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		contextId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		totalUsage = BinaryCoder.decodeULong(parser.getTagBuffer());
	}

	private void decodeLegacyCapTag() throws InvalidTaggedBinaryFileException,
		IOException {

		// Same layout as the new cap tag except that no uid is stored, so uid keeps its previous
		// value.
		flags = BinaryCoder.decodeUInt(parser.getTagBuffer());
		periodId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		contextId = BinaryCoder.decodeUInt(parser.getTagBuffer());
		deviceWallTime = BinaryCoder.decodeULong(parser.getTagBuffer());
		networkType = BinaryCoder.decodeUInt(parser.getTagBuffer());
		decodeMobileNetworkIdentifier();

		breachedLimit = BinaryCoder.decodeULong(parser.getTagBuffer());
		hardCap = ((flags & FLAG_CAP_SOFTCAP) == 0);
	}

	/**
	 * Reads a length and then that many bytes, mapping each byte from 0 to 255 directly to the
	 * char with that code. A length of 0 gives null, which is also how the writer encodes null.
	 */
	private void decodeMobileNetworkIdentifier() {
		mobileNetworkIdentifier = null;

		int length = BinaryCoder.decodeUInt(parser.getTagBuffer());
		if (length > 0) {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < length; ++i) {
				stringBuilder.append((char) (parser.getTagBuffer().get() &
					0xFF));
			}

			mobileNetworkIdentifier = stringBuilder.toString();
		}
	}
}

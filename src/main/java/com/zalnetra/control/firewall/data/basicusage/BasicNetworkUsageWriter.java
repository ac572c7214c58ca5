/*
 * Writes the tagged binary format under TopTags.TF2U that BasicNetworkUsageParser reads. open()
 * starts the file, add() or the typed add methods each append one tag, and close() finishes it.
 * Each typed method lays out its fields in the order the matching parser decode method reads them,
 * and sets flag bits only for optional fields it actually writes. All methods share one
 * TaggedBinaryFileWriter, whose buffer receives the fields between startTag and endTag.
 */
package com.zalnetra.control.firewall.data.basicusage;

import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFileWriter;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.OutputStream;

public final class BasicNetworkUsageWriter {

	private final TaggedBinaryFileWriter writer;

	/**
	 * The given TaggedBinaryFileWriter is used as is; the no-argument constructor creates a new
	 * one.
	 */
	public BasicNetworkUsageWriter(TaggedBinaryFileWriter writer) {
		this.writer = writer;
	}

	public BasicNetworkUsageWriter() {
		this(new TaggedBinaryFileWriter());
	}

	public void open(OutputStream outputStream) throws IOException {
		writer.open(outputStream, TopTags.TF2U);
	}

	/**
	 * Dispatches on the concrete event class. A usage-statistics event is always written with
	 * hasCapStatus true, so its capStatus is stored even when it is zero. An event of any other
	 * class writes nothing.
	 */
	public void add(BasicNetworkUsageParser.AbstractNetworkUsageEvent event)
		throws IOException {

		if (event instanceof BasicNetworkUsageParser.BasicVPNStatistics) {
			BasicNetworkUsageParser.BasicVPNStatistics usageEvent =
				(BasicNetworkUsageParser.BasicVPNStatistics) event;

			addVPNStatistics(usageEvent.periodId, usageEvent.contextId,
				usageEvent.uid, usageEvent.deviceWallTime,
				usageEvent.networkType, usageEvent.mobileNetworkIdentifier,
				usageEvent.txBytes, usageEvent.rxBytes,
				usageEvent.txTetheringBytes, usageEvent.rxTetheringBytes, true,
				usageEvent.capStatus, usageEvent.serverChecks,
				usageEvent.securityBlocks, usageEvent.c2Blocks);
		}
		else if (event instanceof BasicNetworkUsageParser.CapEvent) {
			BasicNetworkUsageParser.CapEvent capEvent =
				(BasicNetworkUsageParser.CapEvent) event;

			addCapEvent(capEvent.periodId, capEvent.contextId, capEvent.uid,
				capEvent.deviceWallTime, capEvent.networkType,
				capEvent.mobileNetworkIdentifier, capEvent.breachedLimit,
				capEvent.hardCap);
		}
		else if (event instanceof BasicNetworkUsageParser.UncapEvent) {
			BasicNetworkUsageParser.UncapEvent uncapEvent =
				(BasicNetworkUsageParser.UncapEvent) event;

			addUncapEvent(uncapEvent.periodId, uncapEvent.contextId,
				uncapEvent.uid, uncapEvent.deviceWallTime,
				uncapEvent.networkType, uncapEvent.mobileNetworkIdentifier);
		}
		else if (event instanceof BasicNetworkUsageParser.SentFromEvent) {
			BasicNetworkUsageParser.SentFromEvent sentFromEvent =
				(BasicNetworkUsageParser.SentFromEvent) event;

			addSentFromEvent(sentFromEvent.periodId, sentFromEvent.uid);
		}
	}

	public void addVPNStatistics(int periodId, int contextId, long uid,
		long deviceWallTime, int networkType, String mobileNetworkIdentifier,
		long txBytes, long rxBytes, long txTetheringBytes,
		long rxTetheringBytes, boolean hasCapStatus, int capStatus,
		long serverChecks, long securityBlocks, long c2Blocks)
		throws IOException {

		writer.startTag(BasicNetworkUsageParser.TAG_USAGERECORD, 8);

		// Tethering bytes are written only as a pair, and only when their sum is positive. For
		// example, tx 0 and rx 5 sum to 5, so both values are written with
		// FLAG_USAGERECORD_TETHERINGDATA set; tx 0 and rx 0 write neither value, and the parser
		// reports 0 for both.
		long totalTetheringBytes = (txTetheringBytes + rxTetheringBytes);

		int flags = 0;
		if (totalTetheringBytes > 0)
			flags |= BasicNetworkUsageParser.FLAG_USAGERECORD_TETHERINGDATA;
		if (hasCapStatus)
			flags |= BasicNetworkUsageParser.FLAG_USAGERECORD_CAPSTATUS;
		// Counters equal to zero are left out and their flag bit stays clear; the parser restores
		// 0 for a missing counter, so a zero value round-trips without taking space.
		if (serverChecks > 0)
			flags |= BasicNetworkUsageParser.FLAG_USAGERECORD_SERVERCHECKS;
		if (securityBlocks > 0)
			flags |= BasicNetworkUsageParser.FLAG_USAGERECORD_SECURITYBLOCKS;
		if (c2Blocks > 0)
			flags |= BasicNetworkUsageParser.FLAG_USAGERECORD_C2BLOCKS;

		// The order below must stay in step with decodeUsageRecordTag; optional fields are
		// appended in the same bit order the parser checks.
		BinaryCoder.encodeUInt(writer.getBuffer(), flags);
		BinaryCoder.encodeUInt(writer.getBuffer(), periodId);
		BinaryCoder.encodeUInt(writer.getBuffer(), contextId);
		// The uid is written as a fixed eight-byte long, unlike the variable-length numbers around
		// it.
		writer.getBuffer().putLong(uid);
		BinaryCoder.encodeULong(writer.getBuffer(), deviceWallTime);
		BinaryCoder.encodeUInt(writer.getBuffer(), networkType);
		encodeMobileNetworkidentifier(mobileNetworkIdentifier);
		BinaryCoder.encodeULong(writer.getBuffer(), txBytes);
		BinaryCoder.encodeULong(writer.getBuffer(), rxBytes);

		if (totalTetheringBytes > 0) {
			BinaryCoder.encodeULong(writer.getBuffer(), txTetheringBytes);
			BinaryCoder.encodeULong(writer.getBuffer(), rxTetheringBytes);
		}

		if (hasCapStatus)
			BinaryCoder.encodeUInt(writer.getBuffer(), capStatus);
		if (serverChecks > 0)
			BinaryCoder.encodeULong(writer.getBuffer(), serverChecks);
		if (securityBlocks > 0)
			BinaryCoder.encodeULong(writer.getBuffer(), securityBlocks);
		if (c2Blocks > 0)
			BinaryCoder.encodeULong(writer.getBuffer(), c2Blocks);

		writer.endTag(false);
	}

	public void addCapEvent(int periodId, int contextId, long uid,
		long deviceWallTime, int networkType, String mobileNetworkIdentifier,
		long breachedLimit, boolean hardCap) throws IOException {

		writer.startTag(BasicNetworkUsageParser.TAG_NEWCAP, 8);

		// Soft caps set FLAG_CAP_SOFTCAP, and the parser derives hardCap from that bit being
		// clear, so the boolean survives a round trip.
		int flags = (hardCap) ? 0 : BasicNetworkUsageParser.FLAG_CAP_SOFTCAP;

		BinaryCoder.encodeUInt(writer.getBuffer(), flags);
		BinaryCoder.encodeUInt(writer.getBuffer(), periodId);
		BinaryCoder.encodeUInt(writer.getBuffer(), contextId);
		writer.getBuffer().putLong(uid);
		BinaryCoder.encodeULong(writer.getBuffer(), deviceWallTime);
		BinaryCoder.encodeUInt(writer.getBuffer(), networkType);
		encodeMobileNetworkidentifier(mobileNetworkIdentifier);
		BinaryCoder.encodeULong(writer.getBuffer(), breachedLimit);

		writer.endTag(false);
	}

	public void addUncapEvent(int periodId, int contextId, long uid,
		long deviceWallTime, int networkType, String mobileNetworkIdentifier)
		throws IOException {

		writer.startTag(BasicNetworkUsageParser.TAG_UNCAP, 8);

		// Uncap records carry no flag bits, but the flags field is still written so the layout
		// matches the prefix the parser reads.
		int flags = 0;
		BinaryCoder.encodeUInt(writer.getBuffer(), flags);
		BinaryCoder.encodeUInt(writer.getBuffer(), periodId);
		BinaryCoder.encodeUInt(writer.getBuffer(), contextId);
		writer.getBuffer().putLong(uid);
		BinaryCoder.encodeULong(writer.getBuffer(), deviceWallTime);
		BinaryCoder.encodeUInt(writer.getBuffer(), networkType);
		encodeMobileNetworkidentifier(mobileNetworkIdentifier);

		writer.endTag(false);
	}

	public void addSentFromEvent(int periodId, long uid) throws IOException {
		writer.startTag(BasicNetworkUsageParser.TAG_SENTFROM, 11);

		int flags = 0;
		BinaryCoder.encodeUInt(writer.getBuffer(), flags);
		BinaryCoder.encodeUInt(writer.getBuffer(), periodId);
		writer.getBuffer().putLong(uid);
		writer.endTag(false);
	}

	public void addLegacyVPNStatistics(int periodId, int contextId,
		long totalUsage) throws IOException {

		// A non-positive total produces no tag at all, so readers see no legacy record for that
		// period and context.
		if (totalUsage <= 0)
			return;

		writer.startTag(BasicNetworkUsageParser.TAG_LEGACYUSAGERECORD, 8);

		BinaryCoder.encodeUInt(writer.getBuffer(), periodId);
		BinaryCoder.encodeUInt(writer.getBuffer(), contextId);
		BinaryCoder.encodeULong(writer.getBuffer(), totalUsage);
		writer.endTag(false);
	}

	private void encodeMobileNetworkidentifier(String mobileNetworkIdentifier) {

		// Null is stored as length 0, which the parser reads back as null; an empty string
		// therefore also comes back as null.
		if (mobileNetworkIdentifier == null) {
			BinaryCoder.encodeUInt(writer.getBuffer(), 0);
		}
		else {
			// At most 16 characters are written
			int length = mobileNetworkIdentifier.length();
			if (length > 16)
				length = 16;

			BinaryCoder.encodeUInt(writer.getBuffer(), length);
			// Each char is cast to a byte, which keeps only its low eight bits. The parser maps
			// each byte back to a char from 0 to 255, so only chars in that range come back
			// unchanged.
			for (int i = 0; i < length; ++i) {
				writer.getBuffer().put(
					(byte) mobileNetworkIdentifier.charAt(i));
			}
		}
	}

	/**
	 * Closes the shared TaggedBinaryFileWriter, including one that was passed to the constructor.
	 */
	public void close() throws IOException {
		writer.close();
	}
}

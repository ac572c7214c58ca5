/*
 * Serializes one device's configuration into a tagged binary stream: open starts the stream under
 * a top-level tag, add writes a single configuration record, and close finishes it through the
 * wrapped writer. Inside add, a header tag comes first, holding fixed-order numeric fields
 * followed by string, timeline and DNS sub-tags. Optional blocks for usage policies, site lists,
 * TLS settings, acceptable OS versions, business apps and a quarantine policy follow it. Each
 * static helper opens its own tag, writes its fields into the writer's shared buffer and closes
 * the tag, so nesting follows call order. Null or out-of-range inputs are skipped rather than
 * raising errors.
 */
package com.zalnetra.control.firewall.data.common.configuration;

import com.zalnetra.control.firewall.common.AppDescriptor;
import com.zalnetra.control.firewall.common.PeriodRestarts;
import com.zalnetra.control.firewall.common.PeriodsTimeline;
import com.zalnetra.control.firewall.common.QuarantinePolicyDescriptor;
import com.zalnetra.control.firewall.common.SitesDescriptor;
import com.zalnetra.control.firewall.common.TLSSecurity;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;
import com.zalnetra.control.firewall.common.control.domain.ServerNameMatcher;
import com.zalnetra.control.firewall.common.control.ipv4.IPv4Matcher;
import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.RLEEncoder;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFileWriter;
import com.zalnetra.util.score.OSVersionChecker;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.util.List;

public final class ConfigurationFileWriter {
	/**
	 * All output goes through this one writer, whose open tags and buffer are shared state that
	 * every helper below writes into.
	 */
	private final TaggedBinaryFileWriter writer;

	public ConfigurationFileWriter(TaggedBinaryFileWriter writer) {
		this.writer = writer;
	}
	
	public ConfigurationFileWriter() {
		this(new TaggedBinaryFileWriter());
	}

	/**
	 * Must run before add so the stream carries the TF20 top tag; close ends it.
	 */
	public void open(OutputStream s) throws IOException {
		writer.open(s, TopTags.TF20);
	}

	public void add(long accountId, String accountName, String userName, 
			long deviceId, String deviceName, int typeVersion, int privacyFlags, 
			long accountSecurityBlocks, long accountComplianceBlocks, long lastUpdate,
			int dataUsageBytesAdjustment, PeriodsTimeline monthsTimeline,
			PeriodsTimeline daysTimeline, List<UsagePolicyDescriptor> policies, List<SitesDescriptor> sites,
			TLSSecurity tlsSecurity, OSVersionChecker.OSVersion[] acceptableOSVersions, 
			List<AppDescriptor> businessApps, QuarantinePolicyDescriptor quarantinePolicy,
			List<Inet4Address> dnsServers) throws IOException {
		// The configuration tag stays open until endAllTags at the end of this method, so every
		// block written below nests inside it.
		writer.startTag(TopTags.TAG_CONFIGURATION, 0);
		// Header sub-tag 1: the numeric fields that follow carry no tags of their own, so their
		// order here is the byte layout and must not be changed.
		writer.startTag(1, 4);
		BinaryCoder.encodeUInt(writer.getBuffer(), typeVersion);
		BinaryCoder.encodeUInt(writer.getBuffer(), privacyFlags);
		BinaryCoder.encodeULong(writer.getBuffer(), accountId);
		BinaryCoder.encodeULong(writer.getBuffer(), deviceId);
		BinaryCoder.encodeULong(writer.getBuffer(), accountSecurityBlocks);
		BinaryCoder.encodeULong(writer.getBuffer(), accountComplianceBlocks);
		BinaryCoder.encodeULong(writer.getBuffer(), lastUpdate);
		BinaryCoder.encodeUInt(writer.getBuffer(), dataUsageBytesAdjustment);
		// Strings and the optional timeline and DNS tags go inside header tag 1 as numbered
		// sub-tags after the numeric fields.
		writer.addStringTag(1, accountName);
		writer.addStringTag(2, userName);
		writer.addStringTag(3, deviceName);
		writeTimelineTag(writer, 6, monthsTimeline);
		writeTimelineTag(writer, 7, daysTimeline);
		writeCellularDNSServersTag(writer, dnsServers);
		// Closes header tag 1 only; the configuration tag remains open for the blocks below.
		writer.endTag(false);
		// Each policy becomes its own tag 2 at the configuration level; null entries are skipped
		// inside writePolicyDescriptor.
		if(policies != null && !policies.isEmpty()) {
			for (UsagePolicyDescriptor policy : policies) {
				writePolicyDescriptor(writer, policy);
			}
		}
		if(sites != null && !sites.isEmpty()) {
			for (SitesDescriptor site : sites) {
				writeSitesDescriptor(writer, site);
			}
		}
		// Optional blocks follow in this order: TLS as tag 4, OS versions as tag 5, apps as tag
		// 10, then quarantine as tag 7.
		if(tlsSecurity != null) {
			writeTLSSecurity(writer, tlsSecurity);
		}
		if(acceptableOSVersions != null) {
			writeAcceptableOSVersions(writer, acceptableOSVersions);
		}
		if(businessApps != null && !businessApps.isEmpty()) {
			writeAppDescriptors(writer, businessApps);
		}
		if(quarantinePolicy != null) {
			writeQuarantinePolicyDescriptor(writer, quarantinePolicy);
		}
		// Closes every tag still open, including the configuration tag opened at the start of this
		// method.
		writer.endAllTags(true);
	}

	private static void writeTimelineTag(TaggedBinaryFileWriter writer, int tag, PeriodsTimeline timeline)
			throws IOException {
		if (timeline == null) {
			return;
		}
		int[] timelineRestarts = timeline.getRestarts();
		// Only the first 62 restart values are written, so a timeline with 100 restarts loses the
		// last 38; an empty array writes just the five date fields and the base increment.
		int len = Math.min(62, timelineRestarts.length);
		writer.startTag(tag, (len + 1) * 4);
		BinaryCoder.encodeUInt(writer.getBuffer(), timeline.getYear());
		BinaryCoder.encodeUInt(writer.getBuffer(), timeline.getMonth());
		BinaryCoder.encodeUInt(writer.getBuffer(), timeline.getDay());
		BinaryCoder.encodeUInt(writer.getBuffer(), timeline.getHour());
		BinaryCoder.encodeUInt(writer.getBuffer(), timeline.getMinute());
		BinaryCoder.encodeUInt(writer.getBuffer(), timeline.getBaseRestartIncrement());
		for (int i = 0; i < len; i++) {
			BinaryCoder.encodeUInt(writer.getBuffer(), timelineRestarts[i]);
		}
		writer.endTag(false);
	}

	/**
	 * Package-private variant for PeriodRestarts with the same 62-value cap, but only the base
	 * increment precedes the restarts, with no date fields.
	 */
	static void writeRestartsTag(TaggedBinaryFileWriter writer, int tag, PeriodRestarts timeline)
			throws IOException {
		if (timeline == null) {
			return;
		}
		int[] timelineRestarts = timeline.getRestarts();
		int len = Math.min(62, timelineRestarts.length);
		writer.startTag(tag, (len + 1) * 4);
		BinaryCoder.encodeUInt(writer.getBuffer(), timeline.getBaseRestartIncrement());
		for (int i = 0; i < len; i++) {
			BinaryCoder.encodeUInt(writer.getBuffer(), timelineRestarts[i]);
		}
		writer.endTag(false);
	}

	private static void writeCellularDNSServersTag(TaggedBinaryFileWriter writer, List<Inet4Address> dnsServers) throws IOException {
		if(dnsServers == null || dnsServers.isEmpty()) {
			return;
		}
		// Tag 30 is opened only when at least one address is given; null entries are skipped, and
		// each remaining address is written as its raw address bytes in sub-tag 1.
		writer.startTag(30, 0);
		for (Inet4Address address : dnsServers) {
			if(address == null) {
				continue;
			}
			writeBytesTag(writer, 1, address.getAddress());
		}
		writer.endTag(false);
	}

	private static void writePolicyDescriptor(TaggedBinaryFileWriter writer, UsagePolicyDescriptor policy) throws IOException {
		if(policy == null) {
			return;
		}
		writer.startTag(2, 4);
		// RESERVED
		BinaryCoder.encodeUInt(writer.getBuffer(), 0); 
		BinaryCoder.encodeUInt(writer.getBuffer(), policy.getContextId());
		BinaryCoder.encodeULong(writer.getBuffer(), policy.getSecurityBlocks());
		BinaryCoder.encodeULong(writer.getBuffer(), policy.getComplianceBlocks());
		// Each network identifier becomes a separate string tag 1, so three identifiers write
		// three tags; the restarts tag 2 follows only if getPeriodRestarts is non-null.
		for (String netId : policy.getNetworkIdentifiers()) {
			writer.addStringTag(1, netId);
		}
		writeRestartsTag(writer, 2, policy.getPeriodRestarts());
		if(policy.hasLimit()) {
			// A warn level outside 0..100 or an alarm step outside 1..1000 is left out and its
			// flag stays clear; for example warn level 80, step 0 and a hard cap give flags 1|4 =
			// 5, followed by the limit and 80.
			boolean hasWarnLevel = policy.getWarnLevel() >= 0 && policy.getWarnLevel() <= 100;
			boolean hasExtra = policy.getExtraAlarmLevelStep() > 0 && policy.getExtraAlarmLevelStep() <= 1000;
			// flags: 1 = warn level present, 2 = extra alarm step present, 4 = hard cap
			int periodFlags = 0;
			if(hasWarnLevel) 
				periodFlags |= 1;
			if(hasExtra) 
				periodFlags |= 2;
			if(policy.isHardCap())
				periodFlags |= 4;
			// Limit tag 3 exists only when the policy has a limit, and periodFlags tells which
			// optional values follow the limit.
			writer.startTag(3, 12);
			BinaryCoder.encodeUInt(writer.getBuffer(), periodFlags);
			BinaryCoder.encodeULong(writer.getBuffer(), policy.getLimit());
			if(hasWarnLevel) {
				BinaryCoder.encodeUInt(writer.getBuffer(), policy.getWarnLevel());
			}
			if(hasExtra) {
				BinaryCoder.encodeUInt(writer.getBuffer(), policy.getExtraAlarmLevelStep());
			}
			writer.endTag(false);
		}
		writer.endTag(false);
	}

	private static void writeSitesDescriptor(TaggedBinaryFileWriter writer,
			SitesDescriptor site) throws IOException {
		if(site == null) {
			return;
		}
		
		writer.startTag(3, 5);
		// Bit 0x02 marks that the security category value follows; a zero category value is
		// neither flagged nor written.
		int flags = 0;
		if(site.isIgnoreCap()) {
			flags |= 0x01;
		}
		if(site.getSecurityCategoriesFlags() != 0) {
			flags |= 0x02;
		}
		BinaryCoder.encodeUInt(writer.getBuffer(), flags);
		BinaryCoder.encodeUInt(writer.getBuffer(), site.getType());
		BinaryCoder.encodeUInt(writer.getBuffer(), site.getFlags());
		if(site.getSecurityCategoriesFlags() != 0) {
			BinaryCoder.encodeULong(writer.getBuffer(), site.getSecurityCategoriesFlags());
		}
		// The name precedes the matchers: each server name matcher is sub-tag 2 holding a
		// subdomain flag (1 or 0) then its raw bytes, and each IPv4 matcher is sub-tag 3 holding
		// its prefix length then its address as a four-byte int.
		writer.addStringTag(1, site.getName());
		for (ServerNameMatcher nameMatcher : site.getServerNameMatchers()) {
			byte[] bytes = nameMatcher.getBytes();
			writer.startTag(2, 4 + bytes.length);
			BinaryCoder.encodeUInt(writer.getBuffer(), nameMatcher.isIncludeAllSubdomains() ? 1 : 0);
			writer.getBuffer().put(bytes);
			writer.endTag(false);
		}
		for (IPv4Matcher ipMatcher : site.getIpv4Matchers()) {
			writer.startTag(3, 5);
			BinaryCoder.encodeUInt(writer.getBuffer(), ipMatcher.getLength());
			writer.getBuffer().putInt(ipMatcher.getAddress());
			writer.endTag(false);
		}
		// Each TLS rule is sub-tag 4, starting with the site flags value computed above and
		// followed by its key info, issuer and root issuer as tags 2 to 4; any of these that is
		// null or 2048 bytes or longer is left out.
		for (SitesDescriptor.TLSVerificationRule tlsRule : site.getTLSVerificationRules()) {
			writer.startTag(4, 1);
			BinaryCoder.encodeUInt(writer.getBuffer(), flags);
			writeBytesTag(writer, 2, tlsRule.getPublicKeyInfo());
			writeBytesTag(writer, 3, tlsRule.getIssuer());
			writeBytesTag(writer, 4, tlsRule.getRootIssuer());
			writer.endTag(false);
		}
		writer.endTag(false);
	}

	private static void writeTLSSecurity(TaggedBinaryFileWriter writer, TLSSecurity tlsSecurity) throws IOException {
		if(tlsSecurity == null) {
			return;
		}
		writer.startTag(4, 4);
		int flags;
		// Bit 0x01 means compression is disabled; otherwise the flags value is 0.
		if(tlsSecurity.isCompressionDisabled()) { 
			flags = 0x01; 
		} else { 
			flags = 0x00;
		}
		BinaryCoder.encodeUInt(writer.getBuffer(), flags);
		BinaryCoder.encodeUInt(writer.getBuffer(), tlsSecurity.getMinTLSVersion());
		// The allowed cipher suites are run-length encoded by RLEEncoder into a nested tag 1,
		// which must close before the outer tag 4.
		writer.startTag(1, 4);
		RLEEncoder.addRLEContent(writer, tlsSecurity.allowedSuites);
		writer.endTag(false);
		writer.endTag(false);
	}

	private static void writeAcceptableOSVersions(TaggedBinaryFileWriter writer,
			OSVersionChecker.OSVersion[] acceptableOSVersions) throws IOException {
		if(acceptableOSVersions == null) {
			return;
		}
		// The reserved zero comes first; versions rejected by writeOSVersion leave no entry, so
		// tag 5 may hold none.
		writer.startTag(5, 4);
		BinaryCoder.encodeUInt(writer.getBuffer(), 0); // RESERVED
		for (OSVersionChecker.OSVersion version : acceptableOSVersions) {
			writeOSVersion(writer, version);
		}
		writer.endTag(false);
	}

	private static void writeOSVersion(TaggedBinaryFileWriter writer, OSVersionChecker.OSVersion version) throws IOException {
		if(version == null) {
			return;
		}
		String v = version.getVersion();
		// Only version strings of 1 to 31 characters are written, which keeps the length below
		// 0x20 so it cannot collide with the 0x40 patch bit packed into id.
		if(v == null || v.length() <= 0 || v.length() >= 32) {
			return;
		}
		writer.startTag(1, 4);
		// For "14.2" with a patch, id is 4 | 0x40 = 68, followed by the four characters and then
		// the encoded patch.
		int id = v.length();
		if(version.hasPatch()) { 
			id |= 0x40;
		}
		BinaryCoder.encodeUInt(writer.getBuffer(), id);
		// Each char is cast to byte, keeping only its low eight bits, so one byte is written per
		// character.
		for(int i = 0; i < v.length(); i++){
			writer.getBuffer().put((byte)v.charAt(i));
		}
		if(version.hasPatch()) { 
			BinaryCoder.encodeUInt(writer.getBuffer(), version.getEncodedPatch());
		} 
		writer.endTag(false);
	}

	private static void writeAppDescriptors(TaggedBinaryFileWriter writer,
			List<AppDescriptor> businessApps) throws IOException {
		if(businessApps == null || businessApps.isEmpty()) {
			return;
		}
		// Tag 10 holds a reserved zero and one sub-tag 1 per non-null app.
		writer.startTag(10, 4);
		BinaryCoder.encodeUInt(writer.getBuffer(), 0); // RESERVED
		for (AppDescriptor app : businessApps) {
			writeApp(writer, app);
		}
		writer.endTag(false);
	}

	private static void writeApp(TaggedBinaryFileWriter writer, AppDescriptor app) throws IOException {
		if(app == null) {
			return;
		}
		writer.startTag(1, 4);
		BinaryCoder.encodeUInt(writer.getBuffer(), 0); // RESERVED
		// Six string sub-tags with fixed numbers 1 to 6: name, URL, app id, image URL, vendor and
		// description.
		writer.addStringTag(1, app.getName());
		writer.addStringTag(2, app.getUrl());
		writer.addStringTag(3, app.getAppId());
		writer.addStringTag(4, app.getImageUrl());
		writer.addStringTag(5, app.getVendor());
		writer.addStringTag(6, app.getDescription());
		writer.endTag(false);
	}
	
	private static void writeQuarantinePolicyDescriptor(TaggedBinaryFileWriter writer, QuarantinePolicyDescriptor quarantinePolicy) throws IOException {
		if(quarantinePolicy == null) {
			return;
		}
		// The block is written only when the minimum score is positive or the vulnerability mask
		// is non-zero; otherwise no tag 7 appears.
		if(quarantinePolicy.minimumSecurityScore <= 0 && quarantinePolicy.deviceVulnerabilitiesMask == 0) {
			return;
		}
		writer.startTag(7, 3);
		// Written as 1 or 0, then the score and the 64-bit mask.
		BinaryCoder.encodeUInt(writer.getBuffer(), quarantinePolicy.blockBusinessApps ? 1 : 0);
		BinaryCoder.encodeUInt(writer.getBuffer(), quarantinePolicy.minimumSecurityScore);
		BinaryCoder.encodeULong(writer.getBuffer(), quarantinePolicy.deviceVulnerabilitiesMask);
		writer.endTag(false);
	}

	private static void writeBytesTag(TaggedBinaryFileWriter writer, int tagNo, byte[] bytes) throws IOException {
		// Arrays that are null or 2048 bytes or longer are dropped without any error, so callers
		// get no tag at all for them.
		if(bytes != null && bytes.length < 2048) {
			writer.startTag(tagNo, bytes.length);
			writer.getBuffer().put(bytes);
			writer.endTag(false);
		}
	}

	/**
	 * Closes the wrapped writer; call after the last add.
	 */
	public void close() throws IOException {
		writer.close();
	}
	
}

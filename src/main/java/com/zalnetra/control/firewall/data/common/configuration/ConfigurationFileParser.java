/*
 * Decodes a tagged binary configuration stream into account details, per-zone usage policies, site
 * lists, TLS settings, acceptable OS versions, a quarantine policy and an app catalog, which
 * callers read through getters after read returns. read resets all state to defaults, opens the
 * stream with the pull parser, and hands each top-level configuration tag to parseConfiguration.
 * parseConfiguration sends each child tag by id to a method that decodes the tag's own buffer with
 * BinaryCoder and then walks its nested tags with next and nextSameLevelStart. Policy descriptors
 * that select month or day restarts take whatever timelines the ConfigurationInfo tag has already
 * set, so that tag must come earlier in the stream for its timelines to apply. The lists and the
 * descriptor array are reused across reads, so objects returned by getters are refilled by the
 * next read.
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
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;
import com.zalnetra.control.firewall.data.common.tagged.RLEEncoder;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFilePullParser;
import com.zalnetra.util.score.OSVersionChecker;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;

/**
 * Before the first read, scalar fields hold Java defaults (accountId is 0, the timelines are
 * null), not the values read assigns; only tlsSecurity starts at ALL_ALLOWED.
 */
public final class ConfigurationFileParser {
    // Configuration tags
    static final int TAG_CONFIGURATION_CONFIGURATIONINFO = 1;
    static final int _TAG_CONFIGURATION_APPDESCRIPTOR = 6;
    static final int TAG_CONFIGURATION_POLICYDESCRIPTOR = 2;
    static final int TAG_CONFIGURATION_SITESDESCRIPTOR = 3;
    static final int TAG_CONFIGURATION_TLSSECURITY = 4;
    static final int TAG_CONFIGURATION_ACCEPTABLEOSVERSIONS = 5;
    static final int TAG_CONFIGURATION_QUARANTINE = 7;
    static final int TAG_CONFIGURATION_APPCATALOG = 10;

    // policies: warning levels
    static final int FLAGS_LIMIT_FLAGS_WARN_LEVEL = 0x00000001;
    // policies: extra alarm levels
    static final int FLAGS_LIMIT_FLAGS_EXTRA_ALARM = 0x00000002;
    // policies: hard cap
    static final int FLAGS_LIMIT_FLAGS_HARDCAP = 0x00004;

    // sites descriptors
    static final int FLAGS_SITESDESCRIPTOR_IGNORECAP = 0x00000001;
    /**
     * When this header bit is set, the sites descriptor header carries one extra ULong of security
     * category flags after the three UInts.
     */
    static final int FLAGS_SITESDESCRIPTOR_SECURITYCATEGORIES = 0x0000002;
    // TLS security
    static final int FLAGS_TLSSECURITY_DISABLECOMPRESSION = 0x00000001;
    // acceptable OS versions
    static final int FLAGS_CONFIGURATION_ACCEPTABLEOSVERSIONS_VERSION_PATCH = 0x40;
    // quarantine
    static final int FLAGS_QUARANTINE_BLOCKBUSINESSAPPS = 0x00000001;

    /**
     * The parser whose position every parse method shares: each method is entered while the parser
     * sits on that method's start tag, takes that tag's buffer first and only then moves on to the
     * children.
     */
    private final TaggedBinaryFilePullParser parser;
    // ConfigurationInfo
    static final int TAG_CONFIGURATIONINFO_ACCOUNTNAME = 1;
    static final int TAG_CONFIGURATIONINFO_USERNAME = 2;
    static final int TAG_CONFIGURATIONINFO_DEVICENAME = 3;
    static final int TAG_CONFIGURATIONINFO_MONTHSTIMELINE = 6;
    static final int TAG_CONFIGURATIONINFO_DAYSTIMELINE = 7;
    static final int TAG_CONFIGURATIONINFO_CELLULARDNSSERVERS = 30;
    /**
     * Set only after parseConfigurationInfo has finished reading all of its children, so a parser
     * exception during that tag leaves it false.
     */
    private boolean hasConfigurationInfo;
    private String accountName;
    private String userName;
    private long accountId;
    private long deviceId;
    private String deviceName;
    private int configurationFlags;
    private int privacyFlags;
    private long accountSecurityBlocks;
    private long accountComplianceBlocks;
    private long lastUpdate;
    private int dataUsageBytesAdjustment;
    private PeriodsTimeline monthsTimeline;
    private PeriodsTimeline daysTimeline;
    // cellular DNS servers
    static final int TAG_CELLULARDNSSERVERS_IP4 = 1;
    /**
     * Stays null, not empty, unless at least one valid 4-byte address is read.
     */
    private ArrayList<Inet4Address> cellularDNSServers = null;
    // policies
    static final int FLAGS_POLICYDESCRIPTOR_RESTARTSMASK = 3;
    static final int FLAGS_POLICYDESCRIPTOR_MONTHRESTARTS = 2;
    static final int FLAGS_POLICYDESCRIPTOR_DAYRESTARTS = 3;
    static final int TAG_POLICYDESCRIPTOR_HNI = 1;
    static final int TAG_POLICYDESCRIPTOR_RESTARTS = 2;
    static final int TAG_POLICYDESCRIPTOR_LIMIT = 3;
    /**
     * Indexed by zoneId, so only zones 0 to 4 can be stored; a later descriptor for the same zone
     * replaces the earlier one.
     */
    private final UsagePolicyDescriptor[] descriptors = new UsagePolicyDescriptor[5];
    // Sites descriptors
    static final int TAG_SITESDESCRIPTOR_NAME = 1;
    static final int TAG_SITESDESCRIPTOR_DOMAINNAME = 2;
    static final int TAG_SITESDESCRIPTOR_IPV4 = 3;
    static final int TAG_SITESDESCRIPTOR_TLSVERIFICATIONRULE = 4;
    /**
     * These three ids are read only inside a TLS verification rule tag, so their values may repeat
     * ids used at other levels.
     */
    static final int TAG_SITESDESCRIPTOR_TLSVERIFICATIONRULE_PKI = 2;
    static final int TAG_SITESDESCRIPTOR_TLSVERIFICATIONRULE_ISSUER = 3;
    static final int TAG_SITESDESCRIPTOR_TLSVERIFICATIONRULE_ROOTISSUER = 4;
    /**
     * Only this exact decoded value makes the domain matcher include subdomains; any other value
     * passes false.
     */
    static final int DOMAIN_NAME_INCLUDES_ALL_SUBDOMAINS = 1;
    /**
     * One helper is kept for the whole parser so its scratch lists and domain buffer are reused
     * for every sites descriptor.
     */
    private final SitesDescriptorParser sitesDescriptorParser = new SitesDescriptorParser();
    private final ArrayList<SitesDescriptor> sitesDescriptors = new ArrayList<>();
    // TLSSecurity
    static final int TAG_TLSSECURITY_ALLOWEDSUITES = 1;
    /**
     * Remains in place when the stream has no TLSSecurity tag.
     */
    private TLSSecurity tlsSecurity = TLSSecurity.ALL_ALLOWED;
    // acceptable OS versions
    static final int TAG_CONFIGURATION_ACCEPTABLEOSVERSIONS_VERSION = 1;
    private final ArrayList<OSVersionChecker.OSVersion> acceptableOSVersions = new ArrayList<>();
    // Application Catalog
    static final int TAG_APPCATALOG_APPDESCRIPTOR = 1;
    static final int TAG_APPDESCRIPTOR_NAME = 1;
    static final int TAG_APPDESCRIPTOR_URL = 2;
    static final int TAG_APPDESCRIPTOR_APPID = 3;
    static final int TAG_APPDESCRIPTOR_IMAGEURL = 4;
    static final int TAG_APPDESCRIPTOR_VENDOR = 5;
    static final int TAG_APPDESCRIPTOR_DESCRIPTION = 6;
    private final ArrayList<AppDescriptor> appDescriptors = new ArrayList<>();
    // Quarantine descriptor
    private QuarantinePolicyDescriptor quarantinePolicyDescriptor = null;

    /**
     * Creates a ConfigurationFile parser.
     *
     * @param parser the TaggedBinaryFilePullParser to use
     */
    public ConfigurationFileParser(TaggedBinaryFilePullParser parser) {
        this.parser = parser;
    }

    /**
     * Creates a ConfigurationFile parser with a new internal TaggedBinaryFilePullParser.
     */
    public ConfigurationFileParser() {
        this(new TaggedBinaryFilePullParser());
    }

    /**
     * Reads from the given InputStream the configuration.
     *
     * @param inputStream an InputStream
     * @throws InvalidTaggedBinaryFileException on invalid input error
     * @throws IOException                      on read error
     */
    public void read(InputStream inputStream) throws InvalidTaggedBinaryFileException, IOException {
        // Every field is reset first so a second read inherits nothing from the first; -1 marks
        // ids and lastUpdate as not sent, and 256 is the adjustment reported when no
        // ConfigurationInfo tag appears.
        hasConfigurationInfo = false;
        accountName = null;
        userName = null;
        deviceName = null;
        configurationFlags = 0;
        privacyFlags = 0;
        accountId = -1;
        deviceId = -1;
        accountSecurityBlocks = 0;
        accountComplianceBlocks = 0;
        lastUpdate = -1;
        dataUsageBytesAdjustment = 256;
        monthsTimeline = PeriodsTimeline.DEFAULT_MONTH_TIMELINE;
        daysTimeline = PeriodsTimeline.DEFAULT_DAY_TIMELINE;
        cellularDNSServers = null;
        // Cleared slot by slot because the array is final; zones missing from the new stream then
        // report null.
        for (int i = 0; i < descriptors.length; i++)
            descriptors[i] = null;
        sitesDescriptors.clear();
        tlsSecurity = TLSSecurity.ALL_ALLOWED;
        acceptableOSVersions.clear();
        appDescriptors.clear();
        quarantinePolicyDescriptor = null;
        // expected file identifier
        parser.read(inputStream, TopTags.TF20);
        // Only start tags at this level are examined; every other event just advances with next
        // until the end of the file.
        int event = parser.next();
        while (event != TaggedBinaryFilePullParser.END_FILE) {
            if (event == TaggedBinaryFilePullParser.START_TAG) {
                switch (parser.getTagId()) {
                    case TopTags.TAG_CONFIGURATION:
                        parseConfiguration();
                        break;
                }
                // Handled and unrecognised top-level tags both move on with nextSameLevelStart;
                // tags other than the configuration tag fall through the switch undecoded.
                event = parser.nextSameLevelStart();
            } else {
                event = parser.next();
            }
        }
    }

    /**
     * Parses the configuration tag.
     */
    private void parseConfiguration() throws InvalidTaggedBinaryFileException, IOException {
        // Children are handled while each event is a start tag; the first event of any other kind
        // ends the configuration tag.
        int event = parser.next();
        while (event == TaggedBinaryFilePullParser.START_TAG) {
            switch (parser.getTagId()) {
                case TAG_CONFIGURATION_CONFIGURATIONINFO:
                    parseConfigurationInfo();
                    break;
                case TAG_CONFIGURATION_POLICYDESCRIPTOR:
                    parsePolicyDescriptor();
                    break;
                case TAG_CONFIGURATION_SITESDESCRIPTOR:
                    // Sites descriptors are appended in stream order with subscription id 0, and
                    // the helper reads the tag's buffer and children itself.
                    sitesDescriptorParser.parseSitesDescriptor(parser, 0, sitesDescriptors);
                    break;
                case TAG_CONFIGURATION_TLSSECURITY:
                    parseTLSSecurity();
                    break;
                case TAG_CONFIGURATION_ACCEPTABLEOSVERSIONS:
                    parseAcceptableOSVersions();
                    break;
                case TAG_CONFIGURATION_QUARANTINE:
                    parseQuarantineDescriptor();
                    break;
                case TAG_CONFIGURATION_APPCATALOG:
                    parseAppCatalog();
                    break;
            }
            event = parser.nextSameLevelStart();
        }
    }

    private void parseConfigurationInfo() throws InvalidTaggedBinaryFileException, IOException {
        // The header fields are decoded in a fixed order, so this order must match the writer
        // exactly.
        ByteBuffer buffer = parser.getTagBuffer();
        configurationFlags = BinaryCoder.decodeUInt(buffer);
        privacyFlags = BinaryCoder.decodeUInt(buffer);
        accountId = BinaryCoder.decodeULong(buffer);
        deviceId = BinaryCoder.decodeULong(buffer);
        accountSecurityBlocks = BinaryCoder.decodeULong(buffer);
        accountComplianceBlocks = BinaryCoder.decodeULong(buffer);
        lastUpdate = BinaryCoder.decodeULong(buffer);
        dataUsageBytesAdjustment = BinaryCoder.decodeUInt(buffer);
        // Repeated child tags overwrite earlier values; unrecognised ids are not decoded.
        int event = parser.next();
        while (event == TaggedBinaryFilePullParser.START_TAG) {
            switch (parser.getTagId()) {
                case TAG_CONFIGURATIONINFO_ACCOUNTNAME:
                    accountName = parser.decodeStringTagLenient();
                    break;
                case TAG_CONFIGURATIONINFO_USERNAME:
                    userName = parser.decodeStringTagLenient();
                    break;
                case TAG_CONFIGURATIONINFO_DEVICENAME:
                    deviceName = parser.decodeStringTagLenient();
                    break;
                case TAG_CONFIGURATIONINFO_MONTHSTIMELINE:
                    // Policy descriptors parsed after this point pick up this timeline; those
                    // parsed earlier keep the value that was current then.
                    monthsTimeline = parseTimeline();
                    break;
                case TAG_CONFIGURATIONINFO_DAYSTIMELINE:
                    daysTimeline = parseTimeline();
                    break;
                case TAG_CONFIGURATIONINFO_CELLULARDNSSERVERS:
                    // Addresses are appended to the shared list, so several DNS server tags in one
                    // read all add up.
                    parseCellularDNSServers();
                    break;
            }
            event = parser.nextSameLevelStart();
        }
        hasConfigurationInfo = true;
    }

    /**
     * Reads flags, zone id and both block counts from the header, decides the restarts source,
     * collects HNI, RESTARTS and LIMIT children, and stores one descriptor in its zone slot.
     */
    private void parsePolicyDescriptor() throws InvalidTaggedBinaryFileException, IOException {
        ByteBuffer buffer = parser.getTagBuffer();
        int flags = BinaryCoder.decodeUInt(buffer);
        int zoneId = BinaryCoder.decodeUInt(buffer);
        long securityBlocks = BinaryCoder.decodeULong(buffer);
        long complianceBlocks = BinaryCoder.decodeULong(buffer);
        PeriodRestarts restarts = null;
        // Example: flags 6 gives 6 & 3 = 2, so the month timeline is used; flags 7 gives 3, the
        // day timeline; flags 1 gives 1, so restarts stays null until a RESTARTS child is seen.
        int restartsType = (flags & FLAGS_POLICYDESCRIPTOR_RESTARTSMASK);
        if (restartsType == FLAGS_POLICYDESCRIPTOR_MONTHRESTARTS) {
            restarts = monthsTimeline;
        } else if (restartsType == FLAGS_POLICYDESCRIPTOR_DAYRESTARTS) {
            restarts = daysTimeline;
        }
        String[] networkIdentifiers = null;
        int event = parser.next();
        // -1 in these fields means the LIMIT tag, or its optional levels, were not present;
        // hardCap stays false without a LIMIT tag.
        long hardLimit = -1;
        int warnLevel = -1;
        int extraAlarmLevel = -1;
        boolean hardCap = false;
        // The set removes duplicate HNI strings. It stays null when no HNI tag is present, so
        // networkIdentifiers is then passed as null rather than as an empty array.
        HashSet<String> networkIdentifierSet = null;
        while (event == TaggedBinaryFilePullParser.START_TAG) {
            ByteBuffer tagBuffer;
            switch (parser.getTagId()) {
                case TAG_POLICYDESCRIPTOR_HNI:
                    if (networkIdentifierSet == null) {
                        networkIdentifierSet = new HashSet<>();
                    }
                    String networkIdentifier = parser.decodeStringTagLenient();
                    if (networkIdentifierSet != null) {
                        networkIdentifierSet.add(networkIdentifier);
                    }
                    break;
                case TAG_POLICYDESCRIPTOR_RESTARTS:
                    // An explicit RESTARTS child is used only when the header flags picked no
                    // timeline, and only the first such child counts.
                    if (restarts == null) {
                        restarts = parseRestarts();
                    }
                    break;
                case TAG_POLICYDESCRIPTOR_LIMIT:
                    // A LIMIT tag holds limitFlags, then hardLimit, then warnLevel if bit 1 is set
                    // and then extraAlarmLevel if bit 2 is set; example: limitFlags 5 sets hardCap
                    // and reads warnLevel, while extraAlarmLevel stays -1.
                    tagBuffer = parser.getTagBuffer();
                    int limitFlags = BinaryCoder.decodeUInt(tagBuffer);
                    hardLimit = BinaryCoder.decodeULong(parser.getTagBuffer());
                    hardCap = (limitFlags & FLAGS_LIMIT_FLAGS_HARDCAP) != 0;
                    if ((limitFlags & FLAGS_LIMIT_FLAGS_WARN_LEVEL) != 0)
                        warnLevel = BinaryCoder.decodeUInt(parser.getTagBuffer());
                    if ((limitFlags & FLAGS_LIMIT_FLAGS_EXTRA_ALARM) != 0)
                        extraAlarmLevel = BinaryCoder.decodeUInt(parser.getTagBuffer());
                    break;
            }
            event = parser.nextSameLevelStart();
        }
        // A zone id outside 0 to 4 is dropped after its children have been consumed, so the stream
        // stays in step.
        if (zoneId >= 0 && zoneId < descriptors.length) {
            if (networkIdentifierSet != null && networkIdentifierSet.size() > 0) {
                // HashSet order is unspecified, so the array order need not follow the order of
                // the HNI tags in the stream.
                networkIdentifiers = networkIdentifierSet.toArray(new String[networkIdentifierSet.size()]);
            }
            UsagePolicyDescriptor descriptor = new UsagePolicyDescriptor(zoneId, networkIdentifiers, securityBlocks, complianceBlocks, restarts, hardLimit, hardCap, warnLevel, extraAlarmLevel);
            descriptors[zoneId] = descriptor;
        }
    }

    /**
     * Helper for sites descriptors that keeps scratch lists between calls; each call clears them
     * before and after use.
     */
    static final class SitesDescriptorParser {
        private final ArrayList<ServerNameMatcher> tmpDomainPatterns = new ArrayList<>();
        private final ArrayList<IPv4Matcher> tmpIPv4Matchers = new ArrayList<>();
        private final ArrayList<SitesDescriptor.TLSVerificationRule> tmpTLSVerificationRules = new ArrayList<>();
        /**
         * Domain names longer than 256 bytes do not fit and are skipped; example: a 300-byte name
         * adds no matcher.
         */
        private final byte[] domainNameBuffer = new byte[256];

        /**
         * Appends exactly one SitesDescriptor per call, even when the tag has no children.
         */
        void parseSitesDescriptor(TaggedBinaryFilePullParser parser, final long subscriptionId, ArrayList<SitesDescriptor> sitesDescriptors) throws InvalidTaggedBinaryFileException, IOException {
            tmpDomainPatterns.clear();
            tmpIPv4Matchers.clear();
            tmpTLSVerificationRules.clear();

            ByteBuffer buffer = parser.getTagBuffer();
            int headerFlags = BinaryCoder.decodeUInt(buffer);
            int type = BinaryCoder.decodeUInt(buffer);
            int flags = BinaryCoder.decodeUInt(buffer);
            // The header ignore-cap bit is merged into the descriptor flags as
            // SitesDescriptor.IGNORE_CAP.
            if ((headerFlags & FLAGS_SITESDESCRIPTOR_IGNORECAP) != 0) {
                // mark the sites as ignoring the cap
                flags |= SitesDescriptor.IGNORE_CAP;
            }
            // security categories
            long securityCategoriesFlags = 0;
            // Without this header bit the security category flags stay 0.
            if ((headerFlags & FLAGS_SITESDESCRIPTOR_SECURITYCATEGORIES) != 0) {
                securityCategoriesFlags = BinaryCoder.decodeULong(buffer);
            }

            String name = null;

            int event = parser.next();
            while (event == TaggedBinaryFilePullParser.START_TAG) {
                // buffer is rebound to each child tag's own buffer before dispatch, so the header
                // buffer is not used after this point.
                buffer = parser.getTagBuffer();
                int id = parser.getTagId();
                switch (id) {
                    case TAG_SITESDESCRIPTOR_NAME:
                        name = parser.decodeStringTagLenient();
                        break;
                    case TAG_SITESDESCRIPTOR_DOMAINNAME: {
                        // A domain name tag holds a UInt subdomain marker, then raw name bytes up
                        // to the end of the tag.
                        int includesAllSubdomains = BinaryCoder.decodeUInt(buffer);
                        int dl = buffer.remaining();
                        if (dl <= domainNameBuffer.length) {
                            buffer.get(domainNameBuffer, 0, dl);
                            // The same byte array is refilled for every domain, with dl giving the
                            // valid length for this entry.
                            tmpDomainPatterns.add(new ServerNameMatcher(domainNameBuffer, dl, includesAllSubdomains == DOMAIN_NAME_INCLUDES_ALL_SUBDOMAINS));
                        }
                        break;
                    }
                    case TAG_SITESDESCRIPTOR_IPV4: {
                        int netmaskLength = BinaryCoder.decodeUInt(buffer);
                        // An IPv4 tag holds the netmask length as a UInt, then a 4-byte address
                        // read with ByteBuffer.getInt in the buffer's byte order.
                        int ip = buffer.getInt();
                        tmpIPv4Matchers.add(new IPv4Matcher(ip, netmaskLength));
                        break;
                    }
                    case TAG_SITESDESCRIPTOR_TLSVERIFICATIONRULE:
                        // The nested rule is parsed by its own loop, which consumes the rule's
                        // children before control returns here.
                        tmpTLSVerificationRules.add(parseTLSVerificationRule(parser));
                        break;
                }
                event = parser.nextSameLevelStart();
            }
            // name is null when the descriptor has no NAME child.
            SitesDescriptor sitesDescriptor = new SitesDescriptor(name, type, flags, securityCategoriesFlags, tmpDomainPatterns, tmpIPv4Matchers, tmpTLSVerificationRules);
            sitesDescriptors.add(sitesDescriptor);
            tmpDomainPatterns.clear();
            tmpIPv4Matchers.clear();
            tmpTLSVerificationRules.clear();
        }

        /**
         * Each known child is copied into a new array sized to its remaining bytes; a missing
         * child stays null and a repeated child replaces the earlier copy.
         */
        SitesDescriptor.TLSVerificationRule parseTLSVerificationRule(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException {
            ByteBuffer buffer = parser.getTagBuffer();
            int flags = BinaryCoder.decodeUInt(buffer);
            byte[] pki = null;
            byte[] issuerName = null;
            byte[] rootIssuerName = null;
            int event = parser.next();
            while (event == TaggedBinaryFilePullParser.START_TAG) {
                buffer = parser.getTagBuffer();
                int id = parser.getTagId();
                switch (id) {
                    case TAG_SITESDESCRIPTOR_TLSVERIFICATIONRULE_PKI: {
                        pki = new byte[buffer.remaining()];
                        buffer.get(pki);
                        break;
                    }
                    case TAG_SITESDESCRIPTOR_TLSVERIFICATIONRULE_ISSUER: {
                        issuerName = new byte[buffer.remaining()];
                        buffer.get(issuerName);
                        break;
                    }
                    case TAG_SITESDESCRIPTOR_TLSVERIFICATIONRULE_ROOTISSUER: {
                        rootIssuerName = new byte[buffer.remaining()];
                        buffer.get(rootIssuerName);
                        break;
                    }
                }
                event = parser.nextSameLevelStart();
            }
            return new SitesDescriptor.TLSVerificationRule(pki, issuerName, rootIssuerName);
        }
    }

    /**
     * The header holds flags and a suites bitmap; every ALLOWEDSUITES child is expanded into the
     * same BitSet, and only bit 1 of the flags is used, to disable compression.
     */
    private void parseTLSSecurity() throws InvalidTaggedBinaryFileException, IOException {
        ByteBuffer buffer = parser.getTagBuffer();
        int flags = BinaryCoder.decodeUInt(buffer);
        int suitesBitmap = BinaryCoder.decodeUInt(buffer);
        BitSet suites = new BitSet();
        int event = parser.next();
        while (event == TaggedBinaryFilePullParser.START_TAG) {
            switch (parser.getTagId()) {
                case TAG_TLSSECURITY_ALLOWEDSUITES:
                    RLEEncoder.parseRLEContent(parser, suites);
                    break;
            }
            event = parser.nextSameLevelStart();
        }
        // Replaces the default, so any TLSSecurity tag, even one with no suites children, yields a
        // new TLSSecurity with an empty BitSet.
        tlsSecurity = new TLSSecurity(suitesBitmap, (flags & FLAGS_TLSSECURITY_DISABLECOMPRESSION) != 0, suites);
    }

    /**
     * Each VERSION child is appended to the shared list, so several version tags in one read add
     * up.
     */
    private void parseAcceptableOSVersions() throws InvalidTaggedBinaryFileException, IOException {
        ByteBuffer buffer = parser.getTagBuffer();
        int flags = BinaryCoder.decodeUInt(buffer);
        // One builder is reused for every version in this tag to avoid a new allocation per entry.
        StringBuilder builder = new StringBuilder(32);
        int event = parser.next();
        while (event == TaggedBinaryFilePullParser.START_TAG) {
            switch (parser.getTagId()) {
                case TAG_CONFIGURATION_ACCEPTABLEOSVERSIONS_VERSION:
                    OSVersionChecker.OSVersion osVersion = parseOSVersion(parser.getTagBuffer(), builder);
                    acceptableOSVersions.add(osVersion);
                    break;
            }
            event = parser.nextSameLevelStart();
        }
    }

    /**
     * The low 5 bits of code give the string length (0 to 31 bytes) and bit 0x40 marks a following
     * patch UInt; example: code 0x45 reads 5 characters, then a patch number.
     */
    private static OSVersionChecker.OSVersion parseOSVersion(ByteBuffer buffer, StringBuilder builder) {
        int code = BinaryCoder.decodeUInt(buffer);
        int l = (code & 31);
        builder.setLength(0);
        for (int i = 0; i < l; i++) {
            // Masking with 255 maps each byte to a char from 0 to 255; without it a negative byte
            // would become a char near 0xFFFF.
            char c = (char) (((int) buffer.get()) & 255);
            builder.append(c);
        }
        if ((code & FLAGS_CONFIGURATION_ACCEPTABLEOSVERSIONS_VERSION_PATCH) != 0) {
            int patch = BinaryCoder.decodeUInt(buffer);
            return new OSVersionChecker.OSVersion(builder.toString(), patch);
        } else {
            return new OSVersionChecker.OSVersion(builder.toString());
        }
    }

    /**
     * Each APPDESCRIPTOR child is appended to appDescriptors in stream order.
     */
    private void parseAppCatalog() throws InvalidTaggedBinaryFileException, IOException {
        ByteBuffer buffer = parser.getTagBuffer();
        int flags = BinaryCoder.decodeUInt(buffer);
        int event = parser.next();
        while (event == TaggedBinaryFilePullParser.START_TAG) {
            switch (parser.getTagId()) {
                case TAG_APPCATALOG_APPDESCRIPTOR:
                    parseAppDescriptor();
                    break;
            }
            event = parser.nextSameLevelStart();
        }
    }

    private void parseAppDescriptor() throws IOException, InvalidTaggedBinaryFileException {
        ByteBuffer tagBuffer = parser.getTagBuffer();
        int flags = BinaryCoder.decodeUInt(tagBuffer);
        int event = parser.next();
        String name = null;
        String url = null;
        String id = null;
        String imageURL = null;
        String vendor = null;
        String description = null;
        while (event == TaggedBinaryFilePullParser.START_TAG) {
            int tagId = parser.getTagId();
            switch (tagId) {
                case TAG_APPDESCRIPTOR_NAME:
                    name = parser.decodeStringTagLenient();
                    break;
                case TAG_APPDESCRIPTOR_URL:
                    url = parser.decodeStringTagLenient();
                    break;
                case TAG_APPDESCRIPTOR_APPID:
                    id = parser.decodeStringTagLenient();
                    break;
                case TAG_APPDESCRIPTOR_IMAGEURL:
                    imageURL = parser.decodeStringTagLenient();
                    break;
                case TAG_APPDESCRIPTOR_VENDOR:
                    vendor = parser.decodeStringTagLenient();
                    break;
                case TAG_APPDESCRIPTOR_DESCRIPTION:
                    description = parser.decodeStringTagLenient();
                    break;
            }
            event = parser.nextSameLevelStart();
        }
        // Descriptors lacking a name or url, or carrying any nonzero flags, are dropped.
        if (name != null && url != null && flags == 0) {
            AppDescriptor descriptor = new AppDescriptor(name, url, id, imageURL, vendor, description);
            appDescriptors.add(descriptor);
        }
    }

    /**
     * Decodes only the header of the tag, where bit 1 of the flags sets blockBusinessApps; a later
     * quarantine tag replaces the earlier descriptor.
     */
    private void parseQuarantineDescriptor() {
        ByteBuffer buffer = parser.getTagBuffer();
        int flags = BinaryCoder.decodeUInt(buffer);
        int minimumSecurityScore = BinaryCoder.decodeUInt(buffer);
        long deviceVulnerabilitiesMask = BinaryCoder.decodeULong(buffer);
        boolean blockBusinessApps = (flags & FLAGS_QUARANTINE_BLOCKBUSINESSAPPS) != 0;
        quarantinePolicyDescriptor = new QuarantinePolicyDescriptor(blockBusinessApps, minimumSecurityScore, deviceVulnerabilitiesMask);
    }

    /**
     * The year and the base restart increment are masked to 16 bits. Period values are read until
     * the tag buffer is empty, capped at 62. Example: 70 encoded values give an array of 62.
     */
    private PeriodsTimeline parseTimeline() {
        ByteBuffer buffer = parser.getTagBuffer();
        // Month, day, hour and minute are passed on without masking.
        int year = BinaryCoder.decodeUInt(buffer) & 0xFFFF;
        int month = BinaryCoder.decodeUInt(buffer);
        int day = BinaryCoder.decodeUInt(buffer);
        int hour = BinaryCoder.decodeUInt(buffer);
        int minute = BinaryCoder.decodeUInt(buffer);
        int baseRestartIncrement = BinaryCoder.decodeUInt(buffer) & 0xFFFF;
        int numberOfPeriods = 0;
        final int[] buf = new int[62];
        while (parser.getTagBuffer().hasRemaining() && numberOfPeriods < buf.length) {
            int pv = BinaryCoder.decodeUInt(parser.getTagBuffer());
            buf[numberOfPeriods++] = pv;
        }
        // copyOf trims the buffer to exactly the values read, giving an empty array when the tag
        // ends after the header.
        return new PeriodsTimeline(year, month, day, hour, minute, baseRestartIncrement, Arrays.copyOf(buf, numberOfPeriods));
    }

    /**
     * Same layout as a timeline without the date fields: a 16-bit base restart increment, then at
     * most 62 period values up to the end of the tag.
     */
    private PeriodRestarts parseRestarts() {
        ByteBuffer buffer = parser.getTagBuffer();
        int baseRestartIncrement = BinaryCoder.decodeUInt(buffer) & 0xFFFF;
        int numberOfPeriods = 0;
        final int[] buf = new int[62];
        while (parser.getTagBuffer().hasRemaining() && numberOfPeriods < buf.length) {
            int pv = BinaryCoder.decodeUInt(parser.getTagBuffer());
            buf[numberOfPeriods++] = pv;
        }
        // Same trimming as the timeline: an empty array when no period values follow the
        // increment.
        return new PeriodRestarts(baseRestartIncrement, Arrays.copyOf(buf, numberOfPeriods));
    }

    /**
     * Only IP4 children whose buffer holds exactly 4 bytes are decoded; shorter or longer ones are
     * ignored.
     */
    private void parseCellularDNSServers() throws InvalidTaggedBinaryFileException, IOException {
        int event = parser.next();
        byte[] buffer = null;
        while (event == TaggedBinaryFilePullParser.START_TAG) {
            switch (parser.getTagId()) {
                case TAG_CELLULARDNSSERVERS_IP4:
                    ByteBuffer tagBuffer = parser.getTagBuffer();
                    int len = tagBuffer.remaining();
                    if (len == 4) {
                        if (buffer == null)
                            buffer = new byte[4];
                        tagBuffer.get(buffer);
                        try {
                            // A 4-byte address gives an Inet4Address; if creation or the cast
                            // fails, the entry is skipped without adding to the list.
                            InetAddress address = InetAddress.getByAddress(buffer);
                            if (cellularDNSServers == null) {
                                cellularDNSServers = new ArrayList<Inet4Address>();
                            }
                            cellularDNSServers.add((Inet4Address) address);
                        } catch (UnknownHostException | ClassCastException ignore) {
                        }

                    }
                    break;
            }
            event = parser.nextSameLevelStart();
        }
    }

    /**
     * True only when the last read parsed a ConfigurationInfo tag through to its end.
     */
    public boolean hasConfigurationInfo() {
        return hasConfigurationInfo;
    }

    /**
     * @return the accountName
     */
    public String getAccountName() {
        return accountName;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the accountId
     */
    public long getAccountId() {
        // -1 when the last read had no ConfigurationInfo tag.
        return accountId;
    }

    /**
     * @return the deviceId
     */
    public long getDeviceId() {
        return deviceId;
    }

    /**
     * @return the deviceName
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @return the configurationFlags
     */
    public int getConfigurationFlags() {
        return configurationFlags;
    }

    /**
     * @return the privacyFlags
     */
    public int getPrivacyFlags() {
        return privacyFlags;
    }

    /**
     * @return the accountSecurityBlocks
     */
    public long getAccountSecurityBlocks() {
        return accountSecurityBlocks;
    }

    /**
     * @return the accountComplianceBlocks
     */
    public long getAccountComplianceBlocks() {
        return accountComplianceBlocks;
    }

    /**
     * @return the lastUpdate
     */
    public long getLastUpdate() {
        // -1 when the last read had no ConfigurationInfo tag.
        return lastUpdate;
    }

    /**
     * @return the dataUsageBytesAdjustment
     */
    public int getDataUsageBytesAdjustment() {
        // 256 when the last read had no ConfigurationInfo tag.
        return dataUsageBytesAdjustment;
    }

    /**
     * @return the monthsTimeline
     */
    public PeriodsTimeline getMonthsTimeline() {
        // The default month timeline unless a MONTHSTIMELINE tag was read.
        return monthsTimeline;
    }

    /**
     * @return the daysTimeline
     */
    public PeriodsTimeline getDaysTimeline() {
        return daysTimeline;
    }

    /**
     * @return the cellularDNSServers
     */
    public ArrayList<Inet4Address> getCellularDNSServers() {
        // Null, not an empty list, when no valid DNS address was read.
        return cellularDNSServers;
    }

    /**
     * Counts filled zone slots, so the result runs from 0 to 5.
     */
    public int getDescriptorsCount() {
        int count = 0;
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i] != null)
                count++;
        }
        return count;
    }

    /**
     * Returns the internal array itself, always of length 5 with null for unset zones; the next
     * read clears and refills it.
     */
    public UsagePolicyDescriptor[] getPolicyZoneDescriptors() {
        return descriptors;
    }

    /**
     * Returns the live list, which the next read clears and refills.
     */
    public ArrayList<SitesDescriptor> getSitesDescriptors() {
        return sitesDescriptors;
    }

    public TLSSecurity getTLSSecurity() {
        return tlsSecurity;
    }

    public ArrayList<OSVersionChecker.OSVersion> getAcceptableOSVersions() {
        return acceptableOSVersions;
    }

    public ArrayList<AppDescriptor> getAppDescriptors() {
        return appDescriptors;
    }

    public QuarantinePolicyDescriptor getQuarantinePolicyDescriptor() {
        return quarantinePolicyDescriptor;
    }
}

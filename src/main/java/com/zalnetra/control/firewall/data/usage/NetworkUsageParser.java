/*
 * Reads a tagged binary stream opened with the TF2U top tag and turns its top-level tags into a
 * list of VPN events: device info, VPN start and stop times, and usage records built as
 * DataUsageFlush objects. Server-id tags produce no event of their own. Instead they fill a table
 * indexed from 8 upward, and later usage records refer to servers by those indexes, so each server
 * id must come before its first use in the stream. Each read call resets the event list, flags,
 * user key and host numbering, so one instance can parse several streams in turn, with results
 * taken from the getters afterwards.
 */
package com.zalnetra.control.firewall.data.usage;

import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.common.id.EncodedServerIdReader;
import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlush;
import com.zalnetra.control.firewall.data.common.datausage.VPNEvent;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFilePullParser;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parses DataUsage records
 */
public final class NetworkUsageParser
{
    /**
     * Event holding the time decoded from a VPN stop tag, kept as read with no unit conversion.
     */
    public static final class VPNStop implements VPNEvent {
        public final long time;

        public VPNStop(long time) {
            this.time = time;
        }
    }

    /**
     * Event holding the time decoded from a VPN start tag, kept as read with no unit conversion.
     */
    public static final class VPNStart implements VPNEvent {
        public final long time;

        public VPNStart(long time) {
            this.time = time;
        }
    }

    /**
     * Event carrying the user key read from the device info tag, or null when that tag had no
     * user-key child.
     */
    public static final class DeviceInfo implements VPNEvent {
        public final String userKey;

        public DeviceInfo(String userKey) {
            this.userKey = userKey;
        }
    }

    /**
     * Reused for every server-id tag; preload is called on it before each load.
     */
    private final EncodedServerIdReader encodedServerIdReader = new EncodedServerIdReader();

    // Parsing result is stored here
    private EncodedServerId[] serverIds;
    /**
     * Filled in stream order by read and cleared at its start; the getter hands out this same
     * list.
     */
    private final ArrayList<VPNEvent> vpnEvents = new ArrayList<>();
    /**
     * Set from the first unsigned int of the device info tag; bit 0 is tested by isOSAndroid, and
     * it stays 0 if no device info tag is met.
     */
    private int flags;
    /**
     * Index the next server-id tag is stored at; read starts it at 8 to match the writer, which
     * numbers new servers from 8, so slots 0 to 7 are never filled and host id 0 resolves to null.
     */
    private int nextHostId;
    private String userKey;

    /**
     * Constructor
     */
    public NetworkUsageParser()
    {
        // Starts with room for 64 entries and grows in decodeServerIdTag; it is not cleared
        // between reads, because nextHostId bounds which slots serverIdAt will return.
        serverIds = new EncodedServerId[1<<6]; // 64
    }

    /**
     * Loads data from specified input stream
     * @param in Input stream to load data from
     * @throws InvalidTaggedBinaryFileException if input stream contains invalid data
     * @throws IOException IO error
     */
    public void read(InputStream in) throws InvalidTaggedBinaryFileException, IOException
    {
        // Delegates with no parser, so a fresh TaggedBinaryFilePullParser is made for this stream.
        read(null, in);
    }

    /**
     * Loads data from specified input stream
     * @param parser Parser to use
     * @param in Input stream to load data from
     * @throws InvalidTaggedBinaryFileException if input stream contains invalid data
     * @throws IOException IO error
     */
    public void read(TaggedBinaryFilePullParser parser, InputStream in) throws InvalidTaggedBinaryFileException, IOException
    {
        // Ensuring that out parser variable is initialized
        if (parser == null) {
            // A caller may instead pass its own parser to reuse one across streams.
            parser = new TaggedBinaryFilePullParser();
        }

        // Marking that nothing was parsed yet
        nextHostId = 8;
        // Resetting per-stream state keeps an earlier stream's values out of this one; flags and
        // userKey stay 0 and null if no device info tag follows.
        flags = 0;
        userKey = null;
        vpnEvents.clear();

        // Opening stream to be parsed
        parser.read(in, TopTags.TF2U);

        // Pulling stream items
        int eventId = parser.next();
        // Only START_TAG events are handled; any other event is stepped past with next until
        // END_FILE.
        while (eventId != TaggedBinaryFilePullParser.END_FILE)
        {
            if (eventId == TaggedBinaryFilePullParser.START_TAG)
            {
                // New tag is found
                VPNEvent tagResult = null;

                // Tag ids with no case here are ignored and skipped whole by nextSameLevelStart
                // below.
                switch (parser.getTagId())
                {
                    case NetworkUsageWriter.TAG_DEVICEINFO:
                    tagResult = decodeDeviceInfoTag(parser);
                    break;

                    // Server ids only extend the host table and add no event.
                    case NetworkUsageWriter.TAG_SERVERID:
                    decodeServerIdTag(parser);
                    break;

                    case NetworkUsageWriter.TAG_USAGERECORD:
                    tagResult = decodeUsageRecordTag(parser);
                    break;

                    case NetworkUsageWriter.TAG_VPNSTART:
                    tagResult = decodeVPNStartTag(parser);
                    break;

                    case NetworkUsageWriter.TAG_VPNSTOP:
                    tagResult = decodeVPNStopTag(parser);
                    break;
                }

                // If result was set, we have new record
                if (tagResult != null) {
                    vpnEvents.add(tagResult);
                }

                // Getting next tag or end of processing this stream
                eventId = parser.nextSameLevelStart();
            }
            else
            {
                eventId = parser.next();
            }
        }
    }

    private DeviceInfo decodeDeviceInfoTag(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException
    {
        // The first unsigned int of the tag body is the flag word; the writer stores 1 there.
        this.flags = BinaryCoder.decodeUInt(parser.getTagBuffer());

        // Children of the device info tag are walked in turn, and any child other than the user
        // key is skipped.
        int eventId = parser.next();
        while (eventId == TaggedBinaryFilePullParser.START_TAG)
        {
            int id = parser.getTagId();
            if (id == NetworkUsageWriter.TAG_DEVICEINFO_USERKEY)
            {
                this.userKey = parser.decodeStringTagLenient();
            }
            eventId = parser.nextSameLevelStart();
        }

        // Uses the key stored on the parser so that getUserKey and the event agree; it is null
        // when the key child was absent.
        return new DeviceInfo(userKey);
    }

    private VPNStart decodeVPNStartTag(TaggedBinaryFilePullParser parser) 
    {
        // reserved
        BinaryCoder.decodeUInt(parser.getTagBuffer());

        // The leading unsigned int was read and dropped, and the time follows as an unsigned long,
        // the order addVPNStarting writes.
        long time = BinaryCoder.decodeULong(parser.getTagBuffer());

        return new VPNStart(time);
    }

    private VPNStop decodeVPNStopTag(TaggedBinaryFilePullParser parser) 
    {
        // reserved
        BinaryCoder.decodeUInt(parser.getTagBuffer());

        // Same layout as the start tag: a dropped unsigned int, then the time, as addVPNClosing
        // writes it.
        long time = BinaryCoder.decodeULong(parser.getTagBuffer());

        return new VPNStop(time);
    }

    /// <summary>
    /// Parses serverId
    /// </summary>
    /// <param name="parser">Parser</param>
    private void decodeServerIdTag(TaggedBinaryFilePullParser parser)
    {
        // preload and load both read from the same tag buffer, in that order.
        encodedServerIdReader.preload(parser.getTagBuffer());
        EncodedServerId serverId = encodedServerIdReader.load(parser.getTagBuffer());
        // Grows to length*2+1 until the new index fits; at index 64 with 64 slots the array
        // becomes 129 long, then 259 once index 129 is reached.
        while (nextHostId >= serverIds.length) {
            serverIds = Arrays.copyOf(serverIds, serverIds.length*2 +1);
        }
        // The post-increment gives servers ids in arrival order, the first 8 and the second 9,
        // matching the writer's hostsIds.size() + 8.
        serverIds[nextHostId++] = serverId;
    }

    private DataUsageFlush decodeUsageRecordTag(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException
    {
        // reserved
        BinaryCoder.decodeUInt(parser.getTagBuffer());

        // Basic info
        DataUsageFlush.BasicInfo basicInfo;
        // Header fields must be read in writer order: a reserved uint, uid as a fixed 8-byte long,
        // then periodId and networkType as unsigned ints.
        long uid = parser.getTagBuffer().getLong();
        int periodId = BinaryCoder.decodeUInt(parser.getTagBuffer());
        int networkType = BinaryCoder.decodeUInt(parser.getTagBuffer());
        String mobileNetworkIdentifier = null;
        String wifiCapabilities = null;

        // Prepared usage objects
        DataUsageFlush.AndroidCounters androidCounters = null;
        DataUsageFlush.VPNCounters vpnCounters = null;
        // Sites and DNS counters are always created, so a record with no traffic children still
        // yields empty non-null counters, while VPN and Android counters stay null unless their
        // child tags appear.
        DataUsageFlush.SitesCounters sitesCounters = new DataUsageFlush.SitesCounters(8);
        DataUsageFlush.DNSCounters dnsCounters = new DataUsageFlush.DNSCounters(8);

        // Walking tree to extract all info
        int tagId;
        int eventId = parser.next();
        // Child ids here belong to the record's own level, so they may share numbers with
        // top-level tags; unknown children are skipped.
        while (eventId == TaggedBinaryFilePullParser.START_TAG)
        {
            tagId = parser.getTagId();
            switch (tagId)
            {
                case NetworkUsageWriter.TAG_USAGERECORD_NETWORKIDENTIFIER:
                mobileNetworkIdentifier = parser.decodeStringTagLenient();
                break;

                case NetworkUsageWriter.TAG_USAGERECORD_WIFICAPABILITIES:
                wifiCapabilities = parser.decodeStringTagLenient();
                break;

                case NetworkUsageWriter.TAG_USAGERECORD_IPTRAFFIC:
                decodeIPTrafficTag(parser, sitesCounters);
                break;

                case NetworkUsageWriter.TAG_USAGERECORD_DNSTRAFFIC:
                decodeDNSTrafficTag(parser, dnsCounters);
                break;

                case NetworkUsageWriter.TAG_USAGERECORD_VPNCOUNTERS:
                vpnCounters = decodeVPNCountersTag(parser);
                break;

                case NetworkUsageWriter.TAG_USAGERECORD_ANDROIDCOUNTERS:
                androidCounters = decodeAndroidCountersTag(parser);
                break;
            }

            // Getting next tag or end of processing this stream
            eventId = parser.nextSameLevelStart();
        }

        // Strings whose tags were absent stay null in BasicInfo.
        basicInfo = new DataUsageFlush.BasicInfo(uid, periodId, networkType, mobileNetworkIdentifier, wifiCapabilities);

        return new DataUsageFlush(basicInfo, androidCounters, vpnCounters, sitesCounters, dnsCounters);
    }

    /// <summary>
    /// Parses Android counters
    /// </summary>
    /// <param name="parser">Parser</param>
    private DataUsageFlush.AndroidCounters decodeAndroidCountersTag(TaggedBinaryFilePullParser parser) throws IOException
    {
        // Reads totals and then mobile counters, each as tx packets, tx bytes, rx packets, rx
        // bytes, matching writeAndroidCounters.
        long totalTxPackets = BinaryCoder.decodeULong(parser.getTagBuffer());
        long totalTxBytes = BinaryCoder.decodeULong(parser.getTagBuffer());
        long totalRxPackets = BinaryCoder.decodeULong(parser.getTagBuffer());
        long totalRxBytes = BinaryCoder.decodeULong(parser.getTagBuffer());

        long mobileTxPackets = BinaryCoder.decodeULong(parser.getTagBuffer());
        long mobileTxBytes = BinaryCoder.decodeULong(parser.getTagBuffer());
        long mobileRxPackets = BinaryCoder.decodeULong(parser.getTagBuffer());
        long mobileRxBytes = BinaryCoder.decodeULong(parser.getTagBuffer());

        // The constructor takes mobile before total and bytes before packets, so the values are
        // reordered here; keep both orders in step when editing.
        return new DataUsageFlush.AndroidCounters(mobileTxBytes, mobileTxPackets, mobileRxBytes, mobileRxPackets, totalTxBytes, totalTxPackets, totalRxBytes, totalRxPackets);
    }

    /// <summary>
    /// Parses VPN counters
    /// </summary>
    /// <param name="parser">Parser</param>
    private DataUsageFlush.VPNCounters decodeVPNCountersTag(TaggedBinaryFilePullParser parser) throws IOException
    {
        DataUsageFlush.VPNCounters vpnCounters = new DataUsageFlush.VPNCounters();
        // Field order tx packets, tx bytes, rx packets, rx bytes mirrors writeVPNCounters.
        vpnCounters.txPackets = BinaryCoder.decodeULong(parser.getTagBuffer());
        vpnCounters.txBytes = BinaryCoder.decodeULong(parser.getTagBuffer());
        vpnCounters.rxPackets = BinaryCoder.decodeULong(parser.getTagBuffer());
        vpnCounters.rxBytes = BinaryCoder.decodeULong(parser.getTagBuffer());
        return vpnCounters;
    }

    /// <summary>
    /// Parses IP traffic usage
    /// </summary>
    /// <param name="parser">Parser</param>
    /// <param name="sitesCounters">Buffer for sites usage records</param>
    private void decodeIPTrafficTag(TaggedBinaryFilePullParser parser, DataUsageFlush.SitesCounters sitesCounters) throws IOException
    {
        int hostId = BinaryCoder.decodeUInt(parser.getTagBuffer());
        // A byte count is present only when its packet count is non-zero; for tx 0 and rx 5 the
        // body is hostId, 0, 5, rxBytes, and txBytes stays 0.
        int txPackets = BinaryCoder.decodeUInt(parser.getTagBuffer());
        long txBytes = 0;
        if (txPackets != 0)
        {
            txBytes = BinaryCoder.decodeULong(parser.getTagBuffer());
        }
        int rxPackets = BinaryCoder.decodeUInt(parser.getTagBuffer());
        long rxBytes = 0;
        if (rxPackets != 0)
        {
            rxBytes = BinaryCoder.decodeULong(parser.getTagBuffer());
        }
        // hostId goes through serverIdAt, so an id not yet seen in this stream gives a null
        // server.
        sitesCounters.addSiteUsageStats(serverIdAt(hostId), txBytes, txPackets, rxBytes, rxPackets);
    }

    /// <summary>
    /// Parses DNS traffic usage
    /// </summary>
    /// <param name="parser">Parser</param>
    /// <param name="dnsCounters">Buffer for DNS usage records</param>
    private void decodeDNSTrafficTag(TaggedBinaryFilePullParser parser, DataUsageFlush.DNSCounters dnsCounters) throws IOException
    {
        int hostId = BinaryCoder.decodeUInt(parser.getTagBuffer());
        int totalQueriesCount = BinaryCoder.decodeUInt(parser.getTagBuffer());
        int blockedQueriesCount = BinaryCoder.decodeUInt(parser.getTagBuffer());
        // Total then blocked counts, the order writeDNSUsage stores the counter pair.
        dnsCounters.addDNSQueryStats(serverIdAt(hostId), totalQueriesCount, blockedQueriesCount);
    }

    /// <summary>
    /// Looks up a server id read so far from the current stream
    /// </summary>
    /// <param name="hostId">Host id</param>
    private EncodedServerId serverIdAt(int hostId)
    {
        // Rejects negative ids, ids not yet assigned in this stream and ids past the array; id 0
        // and the other slots below 8 pass these checks but hold null.
        if (hostId < 0 || hostId >= nextHostId || hostId >= serverIds.length) {
            return null;
        }
        return serverIds[hostId];
    }

    public boolean isOSAndroid() {
        // Tests bit 0 of the device info flags; a stream from NetworkUsageWriter.open sets the
        // flag word to 1, so this returns true for it.
        return (flags&1) != 0;
    }

    public String getUserKey() {
        // Null until a device info tag with a user-key child is read in the latest stream.
        return userKey;
    }

    public ArrayList<VPNEvent> getVpnEvents() {
        // Returns the live list, not a copy; the next read clears and refills it.
        return vpnEvents;
    }
}

/*
 * Serializes data usage into a tagged binary stream under the TF2U top tag, the format
 * NetworkUsageParser reads back. open comes first: it writes a device info tag and clears the
 * server dictionary. Each add first writes a server-id tag for every server not yet written in
 * this stream, giving it the next id from 8 upward. It then writes a usage record whose IP and DNS
 * entries refer to servers by those ids. VPN start and stop tags can be interleaved at top level,
 * and close finishes the output.
 */
package com.zalnetra.control.firewall.data.usage;

import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.common.id.EncodedServerIdWriter;
import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlush;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFileWriter;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Data usage serializer
 */
public final class NetworkUsageWriter
{
    /**
     * Ids come in two levels: top-level ids for device info, VPN events, server ids and usage
     * records, and child ids used only inside their parent tag, so numbers such as 3 or 5 repeat
     * without clashing; NetworkUsageParser switches on these same constants.
     */
    static final int TAG_DEVICEINFO = 1;
    static final int TAG_DEVICEINFO_USERKEY = 15;

    static final int TAG_VPNSTART = 2;
    static final int TAG_VPNSTOP = 3;

    static final int TAG_SERVERID = 5;

    static final int TAG_USAGERECORD = 4;
    static final int TAG_USAGERECORD_NETWORKIDENTIFIER = 3;
    static final int TAG_USAGERECORD_WIFICAPABILITIES = 4;
    static final int TAG_USAGERECORD_VPNCOUNTERS = 5;
    static final int TAG_USAGERECORD_ANDROIDCOUNTERS = 6;
    static final int TAG_USAGERECORD_IPTRAFFIC = 1;
    static final int TAG_USAGERECORD_DNSTRAFFIC = 2;

    private final TaggedBinaryFileWriter writer;
    /**
     * Maps each server already written in this stream to its id; ids start at 8 and count up, the
     * numbering the parser rebuilds.
     */
    private final HashMap<EncodedServerId, Integer> hostsIds;

    /**
     * Creates empty NetworkUsageWriter
     */
    public NetworkUsageWriter(TaggedBinaryFileWriter writer)
    {
        hostsIds = new HashMap<>();
        this.writer = writer;
    }

    /**
     * Creates empty NetworkUsageWriter
     */
    public NetworkUsageWriter()
    {
        // Uses a new TaggedBinaryFileWriter of its own.
        this(new TaggedBinaryFileWriter());
    }

    /**
     * Opens output and writes device info
     * @param stream Output stream
     * @param userKey User key
     * @throws IOException IO error
     */
    public void open(OutputStream stream, String userKey) throws IOException
    {
        writer.open(stream, TopTags.TF2U);

        writer.startTag(TAG_DEVICEINFO, 2);
        // Flag word 1 sets bit 0, which the parser reports through isOSAndroid.
        BinaryCoder.encodeUInt(writer.getBuffer(), 1);
        writer.addStringTag(TAG_DEVICEINFO_USERKEY, userKey);
        writer.endTag(true);

        // Clearing per stream restarts numbering at 8, matching the parser, which resets its own
        // table on each read.
        hostsIds.clear();
    }

    /**
     * Adds new records
     * @param flush Flush contents
     * @throws IOException IO error
     */
    public void add(DataUsageFlush flush) throws IOException
    {
        // flush and its basicInfo must be non-null, since the record header reads fields from
        // basicInfo.
        add(flush.basicInfo, flush.vpnCounters, flush.androidCounters, flush.sitesCounters, flush.dnsCounters);
    }

    /**
     * Adds new records
     * @param basicInfo General record info
     * @param vpnCounters VPN counters
     * @param androidCounters Android counters
     * @param sitesCounters  servers and sites usage statistics
     * @param dnsCounters DNS usage statistics
     * @throws IOException IO error
     */
    public void add(
            DataUsageFlush.BasicInfo basicInfo,
            DataUsageFlush.VPNCounters vpnCounters,
            DataUsageFlush.AndroidCounters androidCounters,
            DataUsageFlush.SitesCounters sitesCounters,
            DataUsageFlush.DNSCounters dnsCounters) throws IOException 
    {
        try
        {
            // Updating servers dictionary
            if (sitesCounters != null)
            {
                // Server tags are written before the record tag starts, so they are top-level
                // siblings the parser stores before it meets their ids inside the record; a server
                // used by both sites and DNS counters is written once.
                writeHosts(sitesCounters.hosts, sitesCounters.size);
            }
            if (dnsCounters != null)
            {
                writeHosts(dnsCounters.hosts, dnsCounters.size);
            }

            // Writing record
            writer.startTag(TAG_USAGERECORD, 8);

            BinaryCoder.encodeUInt(writer.getBuffer(), 0); // reserved
            // uid is a fixed 8-byte long, unlike the variable-length fields around it; the parser
            // reads it with getLong.
            writer.getBuffer().putLong(basicInfo.uid);
            BinaryCoder.encodeUInt(writer.getBuffer(), basicInfo.periodId);
            BinaryCoder.encodeUInt(writer.getBuffer(), basicInfo.networkType);

            // The parser matches children by tag id, so the order of child tags inside the record
            // does not affect reading.
            writer.addStringTag(TAG_USAGERECORD_NETWORKIDENTIFIER, basicInfo.mobileNetworkIdentifier);
            writer.addStringTag(TAG_USAGERECORD_WIFICAPABILITIES, basicInfo.wifiCapabilities);

            writeVPNCounters(vpnCounters);
            writeAndroidCounters(androidCounters);
            writeIPUsage(sitesCounters);
            writeDNSUsage(dnsCounters);

            writer.endTag(true);
        }
        catch (IOException e) 
        {
            throw e;
        }
    }

    /**
     * Prepares host names dictionary
     * @param names Servers
     * @param size Count of records in server array
     */
    private void writeHosts(EncodedServerId[] names, int size) throws IOException
    {
        // Only the first size entries are live; null entries get no server tag and are later
        // written with host id 0.
        for (int i = 0; i < size; i++)
        {
            EncodedServerId host = names[i];
            if (host == null) {
                continue;
            }

            if (!hostsIds.containsKey(host))
            {
                writer.startTag(TAG_SERVERID, EncodedServerIdWriter.putIntoLength(host));
                EncodedServerIdWriter.putInto(writer.getBuffer(), host);
                writer.endTag(false);
                // The id is size + 8 taken before the put, so the first new server gets 8 and the
                // next 9, in the order their tags are written.
                hostsIds.put(host, hostsIds.size() + 8);
            }
        }
    }

    /**
     * Writes out VPN usage
     * @param vpnCounters Values to log
     * @throws IOException IO error
     */
    private void writeVPNCounters(DataUsageFlush.VPNCounters vpnCounters) throws IOException
    {
        // Null counters leave out the child tag, and the parser then keeps its VPN counters null.
        if (vpnCounters == null) {
            return;
        }

        writer.startTag(TAG_USAGERECORD_VPNCOUNTERS, 8);
        BinaryCoder.encodeULong(writer.getBuffer(), vpnCounters.txPackets);
        BinaryCoder.encodeULong(writer.getBuffer(), vpnCounters.txBytes);
        BinaryCoder.encodeULong(writer.getBuffer(), vpnCounters.rxPackets);
        BinaryCoder.encodeULong(writer.getBuffer(), vpnCounters.rxBytes);
        writer.endTag(false);
    }

    /**
     * Writes out Android counters
     * @param androidCounters Counters with values
     * @throws IOException IO error
     */
    private void writeAndroidCounters(DataUsageFlush.AndroidCounters androidCounters) throws IOException
    {
        if (androidCounters == null) {
            return;
        }

        writer.startTag(TAG_USAGERECORD_ANDROIDCOUNTERS, 8);
        // Totals first, then mobile, each as tx packets, tx bytes, rx packets, rx bytes; the
        // parser reads in exactly this order.
        BinaryCoder.encodeULong(writer.getBuffer(), androidCounters.totalTxPackets);
        BinaryCoder.encodeULong(writer.getBuffer(), androidCounters.totalTxBytes);
        BinaryCoder.encodeULong(writer.getBuffer(), androidCounters.totalRxPackets);
        BinaryCoder.encodeULong(writer.getBuffer(), androidCounters.totalRxBytes);

        BinaryCoder.encodeULong(writer.getBuffer(), androidCounters.mobileTxPackets);
        BinaryCoder.encodeULong(writer.getBuffer(), androidCounters.mobileTxBytes);
        BinaryCoder.encodeULong(writer.getBuffer(), androidCounters.mobileRxPackets);
        BinaryCoder.encodeULong(writer.getBuffer(), androidCounters.mobileRxBytes);
        writer.endTag(false);
    }

    /**
     * Writes out IP usage
     * @param sitesCounters Traffic statistics
     * @throws IOException IO error
     */
    private void writeIPUsage(DataUsageFlush.SitesCounters sitesCounters) throws IOException
    {
        if (sitesCounters == null) {
            return;
        }

        int hostId;
        int txPackets;
        int rxPackets;
        EncodedServerId[] names = sitesCounters.hosts;
        long[] bcounters = sitesCounters.bcounters;
        int[] pcounters = sitesCounters.pcounters;

        for (int i = 0; i < sitesCounters.size; i++)
        {
            // writeHosts gave every non-null host an id earlier in this add, so the lookup finds
            // one; null hosts are sent as id 0, which the parser resolves to null.
            hostId = names[i] == null ? 0 : hostsIds.get(names[i]);

            // Counters are stored in pairs per entry: index 2*i holds tx and 2*i+1 holds rx, in
            // both the packet and byte arrays.
            txPackets = pcounters[2 * i];
            rxPackets = pcounters[2 * i + 1];
            // A byte count is written only after a non-zero packet count; for tx 3 and rx 0 the
            // body is hostId, 3, txBytes, 0, and with both zero it is hostId, 0, 0.
            if (txPackets != 0)
            {
                if (rxPackets != 0)
                {
                    writer.startTag(TAG_USAGERECORD_IPTRAFFIC, 8);
                    BinaryCoder.encodeUInt(writer.getBuffer(), hostId);
                    BinaryCoder.encodeUInt(writer.getBuffer(), txPackets);
                    BinaryCoder.encodeULong(writer.getBuffer(), bcounters[2 * i]);
                    BinaryCoder.encodeUInt(writer.getBuffer(), rxPackets);
                    BinaryCoder.encodeULong(writer.getBuffer(), bcounters[2 * i + 1]);
                }
                else
                {
                    writer.startTag(TAG_USAGERECORD_IPTRAFFIC, 8);
                    BinaryCoder.encodeUInt(writer.getBuffer(), hostId);
                    BinaryCoder.encodeUInt(writer.getBuffer(), txPackets);
                    BinaryCoder.encodeULong(writer.getBuffer(), bcounters[2 * i]);
                    BinaryCoder.encodeUInt(writer.getBuffer(), 0);
                }
            }
            else if (rxPackets != 0)
            {
                writer.startTag(TAG_USAGERECORD_IPTRAFFIC, 8);
                BinaryCoder.encodeUInt(writer.getBuffer(), hostId);
                BinaryCoder.encodeUInt(writer.getBuffer(), 0);
                BinaryCoder.encodeUInt(writer.getBuffer(), rxPackets);
                BinaryCoder.encodeULong(writer.getBuffer(), bcounters[2 * i + 1]);
            }
            else
            {
                writer.startTag(TAG_USAGERECORD_IPTRAFFIC, 8);
                BinaryCoder.encodeUInt(writer.getBuffer(), hostId);
                BinaryCoder.encodeUInt(writer.getBuffer(), 0);
                BinaryCoder.encodeUInt(writer.getBuffer(), 0);
            }
            writer.endTag(false);
        }
    }

    /**
     * Writes out DNS usage
     * @param dnsCounters Traffic statistics
     * @throws IOException IO error
     */
    private void writeDNSUsage(DataUsageFlush.DNSCounters dnsCounters) throws IOException
    {
        if (dnsCounters == null) {
            return;
        }

        int hostId;
        EncodedServerId[] names = dnsCounters.hosts;
        int[] counters = dnsCounters.counters;
        for (int i = 0; i < dnsCounters.size; i++)
        {
            // Same host id rule as in writeIPUsage.
            hostId = names[i] == null ? 0 : hostsIds.get(names[i]);
            int offset = 2*i;
            // Each DNS entry writes host id and then the counter pair at 2*i and 2*i+1, which the
            // parser reads as total and blocked queries.
            writer.startTag(TAG_USAGERECORD_DNSTRAFFIC, 8);
            BinaryCoder.encodeUInt(writer.getBuffer(), hostId);
            BinaryCoder.encodeUInt(writer.getBuffer(), counters[offset]);
            BinaryCoder.encodeUInt(writer.getBuffer(), counters[offset + 1]);
            writer.endTag(false);
        }
    }

    /**
     * Add record of VPN starting event
     * @param time Event time
     * @throws IOException IO error
     */
    public void addVPNStarting(long time) throws IOException
    {
        writer.startTag(TAG_VPNSTART, 8);
        // A zero reserved word comes before the time, and the parser reads and discards it.
        BinaryCoder.encodeUInt(writer.getBuffer(), 0);
        BinaryCoder.encodeULong(writer.getBuffer(), time);
        writer.endTag(true);
    }

    /**
     * Add record of VPN closing event
     * @param time Event time
     * @throws IOException IO error
     */
    public void addVPNClosing(long time) throws IOException
    {
        writer.startTag(TAG_VPNSTOP, 8);
        BinaryCoder.encodeUInt(writer.getBuffer(), 0);
        // Same layout as the start event, under the stop tag id.
        BinaryCoder.encodeULong(writer.getBuffer(), time);
        writer.endTag(true);
    }

    public void close() throws IOException
    {
        // Delegates to the TaggedBinaryFileWriter passed in or created by the constructor.
        writer.close();
    }
}

/*
 * Writes data usage files in the current layout, which DataUsageFileReader decodes through its
 * UREN branch. open starts a UA10 file through the base writer; add writes definitions for hosts
 * not yet written and then one usage record, while addVPNStarting and addVPNClosing write the
 * start and stop event records, and each of these flushes when done. hostsIds maps every host
 * written so far to its numeric id for the life of one file and is cleared on close, matching the
 * reader, which numbers each file again from 8.
 */
package com.zalnetra.control.firewall.data.common.datausage;

import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.common.id.EncodedServerIdWriter;
import com.zalnetra.control.firewall.data.common.DataUsageFileConstants;
import com.zalnetra.control.firewall.data.common.file.ZalnetraBinaryFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.Deflater;

public final class DataUsageFileWriter extends ZalnetraBinaryFileWriter {

    /**
     * Ids are assigned as size + 8 when a host is inserted, so hosts get 8, 9, 10 in the order
     * they are first written, the same order the reader counts definition records.
     */
    private final HashMap<EncodedServerId, Integer> hostsIds;

    public DataUsageFileWriter(Deflater deflater, int compressionType) {
        super(deflater, compressionType);
        hostsIds = new HashMap<>();
    }

    public DataUsageFileWriter() {
        this(new Deflater(), Deflater.DEFAULT_COMPRESSION);
    }

    /**
     * Closing first ends any file in progress and clears hostsIds, so the new file's host ids
     * start again at 8.
     */
    public void open(File file) throws IOException {
        if(isOpened()) {
            close();
        }
        begin(DataUsageFileConstants.UA10, new FileOutputStream(file));
    }

    public void add(DataUsageFlush flush) throws IOException {
        try {
            EncodedServerId[] hosts = flush.sitesCounters.hosts;
            int index;
            // Write a host definition record for every host not yet written; ids start at 8
            for (int i = 0; i < flush.sitesCounters.size; ++i) {
                if (hosts[i] != null && !hostsIds.containsKey(hosts[i])) {
                    // Room for the tag plus the encoded host is reserved before either is written.
                    ensureRemaining(4 + EncodedServerIdWriter.putIntoLength(hosts[i]));
                    putInt(DataUsageFileConstants.SERVER_ID_HEADER);
                    EncodedServerIdWriter.putInto(this, hosts[i]);
                    hostsIds.put(hosts[i], hostsIds.size() + 8);
                }
            }
            // DNS hosts get definitions too; one present in both lists is defined only once
            // because both loops check the same map.
            hosts = flush.dnsCounters.hosts;
            for (int i = 0; i < flush.dnsCounters.size; ++i) {
                if (hosts[i] != null && !hostsIds.containsKey(hosts[i])) {
                    ensureRemaining(4 + EncodedServerIdWriter.putIntoLength(hosts[i]));
                    putInt(DataUsageFileConstants.SERVER_ID_HEADER);
                    EncodedServerIdWriter.putInto(this, hosts[i]);
                    hostsIds.put(hosts[i], hostsIds.size() + 8);
                }
            }
            // 92 = tag + uid + three ints + eight counter longs + network type; the two strings
            // are not counted here.
            ensureRemaining(4 + 8 + 4 + 4 + 4 + 64 + 4);
            putInt(DataUsageFileConstants.UREN_HEADER);
            putLong(flush.basicInfo.uid);
            putInt(flush.sitesCounters.size);
            putInt(flush.dnsCounters.size);
            putInt(flush.basicInfo.periodId);
            putAndroidCounters(flush.androidCounters);
            putInt(flush.basicInfo.networkType);
            putString(flush.basicInfo.mobileNetworkIdentifier, false);
            putString(flush.basicInfo.wifiCapabilities, false);
            hosts = flush.sitesCounters.hosts;
            long[] bcounters = flush.sitesCounters.bcounters;
            int[] pcounters = flush.sitesCounters.pcounters;
            for (int i = 0; i < flush.sitesCounters.size; ++i) {
                ensureRemaining(4 + 8 + 4 + 8 + 4);
                // A null host is written as id 0; all other ids come from hostsIds, filled by the
                // loops above.
                putInt(hosts[i] == null ? 0 : hostsIds.get(hosts[i]));
                // Counters hold two slots per host, tx at 2i and rx at 2i + 1; for i = 3 that is
                // slots 6 and 7.
                index = i * 2;
                putLong(bcounters[index]);
                putInt(pcounters[index]);
                ++index;
                putLong(bcounters[index]);
                putInt(pcounters[index]);
            }
            hosts = flush.dnsCounters.hosts;
            int [] counters = flush.dnsCounters.counters;
            for (int i = 0; i < flush.dnsCounters.size; ++i) {
                ensureRemaining(4 + 4 + 4);
                putInt(hosts[i] == null ? 0 : hostsIds.get(hosts[i]));
                index = i * 2;
                putInt(counters[index]);
                ++index;
                putInt(counters[index]);
            }
            // Flushing after each record lets a reader see complete records as they are written.
            flush();
        } catch(IOException error) {
            throw error;
        }
    }

    private void putAndroidCounters(DataUsageFlush.AndroidCounters androidCounters) throws IOException {
        putLong(androidCounters.mobileTxBytes);
        putLong(androidCounters.mobileTxPackets);
        putLong(androidCounters.mobileRxBytes);
        putLong(androidCounters.mobileRxPackets);
        putLong(androidCounters.totalTxBytes);
        putLong(androidCounters.totalTxPackets);
        putLong(androidCounters.totalRxBytes);
        putLong(androidCounters.totalRxPackets);
    }

    public void addVPNStarting(long timestamp) throws IOException {
        try {
            ensureRemaining(4 + 8);
            putInt(DataUsageFileConstants.STT0_HEADER);
            putLong(timestamp);
            flush();
        } catch(IOException error) {
            throw error;
        }
    }

    public void addVPNClosing(long timestamp, long flushedPackets) throws IOException {
        try {
            ensureRemaining(4 + 8 + 8);
            putInt(DataUsageFileConstants.STP1_HEADER);
            putLong(timestamp);
            putLong(flushedPackets);
            flush();
        } catch(IOException error) {
            throw error;
        }
    }

    /**
     * hostsIds is cleared in finally, so even when end throws, the next file numbers its hosts
     * from 8.
     */
    public void close() throws IOException {
        try {
            end();
        }
        finally {
            hostsIds.clear();
        }
    }
}

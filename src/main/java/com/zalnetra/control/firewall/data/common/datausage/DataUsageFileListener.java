/*
 * Callbacks that DataUsageFileReader fires while decoding a file: newFile once per start,
 * newRecord before each record attempt, addServerId for each host definition, and usage records
 * bracketing their site and DNS stats, or start and stop events.
 */
package com.zalnetra.control.firewall.data.common.datausage;

import com.zalnetra.control.firewall.common.id.EncodedServerId;

public interface DataUsageFileListener {

    void newFile();

    void newRecord();

    void addServerId(int id, EncodedServerId encodedServerId);

    void startUsageRecord(long uid, int periodId, int networkType, String networkId, String wifiCapabilities,
                          DataUsageFlush.AndroidCounters androidCounters, int qtySiteCounters, int qtyDNSQueryRecords);

    void endUsageRecord();

    void addSiteUsageStats(int serverId, long bytesTx, int packetsTx, long bytesRx, int packetsRx);

    void addDNSQueryStats(int serverId, int resolved, int notResolved);

    void startEventRecord(long timestamp);

    void stopEventRecord(long timestamp, long packetsFlushed);
}

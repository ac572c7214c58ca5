/*
 * Assembles one DataUsageFlush from reader callbacks. addServerId fills an index table for each
 * file, and later site and DNS callbacks use it to resolve their host. newFile clears that table,
 * while newRecord clears only the record and the event times. startUsageRecord must come before
 * any stats callback in a record, because those callbacks dereference result. Start and stop event
 * times are captured separately, and their getters return null when no such event has arrived
 * since the last newRecord.
 */
package com.zalnetra.control.firewall.data.common.datausage;

import com.zalnetra.control.firewall.common.id.EncodedServerId;

import java.util.Arrays;

public final class DataUsageFlushBuilder implements DataUsageFileListener {

    private DataUsageFlush result;
    /**
     * Index-to-id table for the current file; slots that are never set stay null.
     */
    private EncodedServerId[] serverIds = new EncodedServerId[64];
    private Long startEventDeviceWallTime = null;
    private Long stopEventDeviceWallTime = null;
    private Long stopEventTimeDelta = null;

    public DataUsageFlushBuilder() {
        super();
    }

    @Override
    public void newFile() {
        // Nulls every slot but keeps the grown array length.
        for (int i = 0; i < serverIds.length; ++i) {
            serverIds[i] = null;
        }
    }

    @Override
    public void newRecord() {
        result = null;
        startEventDeviceWallTime = null;
        stopEventDeviceWallTime = null;
        stopEventTimeDelta = null;
    }

    @Override
    public void addServerId(int index, EncodedServerId sId) {
        // The array grows only when index equals its current length (n to 2n+1), so ids must
        // arrive in ascending order from 0; an index further past the end throws
        // ArrayIndexOutOfBoundsException.
        if (index == serverIds.length) {
            serverIds = Arrays.copyOf(serverIds, serverIds.length * 2 + 1);
        }
        serverIds[index] = sId;
    }

    @Override
    public void startUsageRecord(long uid, int periodId, int networkType, String mobileNetworkIdentifier,
            String wifiCapabilities, DataUsageFlush.AndroidCounters androidCounters, int sitesCapacity, int dnsCapacity) {
        // The VPN counters are left null here, and no other builder callback fills them.
        result = new DataUsageFlush(new DataUsageFlush.BasicInfo(uid, periodId, networkType, mobileNetworkIdentifier, wifiCapabilities),
                androidCounters, null, new DataUsageFlush.SitesCounters(sitesCapacity),
                new DataUsageFlush.DNSCounters(dnsCapacity));
    }

    @Override
    public void addSiteUsageStats(int index, long txBCount, int txPCount, long rxBCount, int rxPCount) {
        // An index outside the table is dropped silently; an index inside the table that was never
        // registered records a null host.
        if (index >= 0 && index < serverIds.length) {
            result.sitesCounters.addSiteUsageStats(serverIds[index], txBCount, txPCount, rxBCount, rxPCount);
        }
    }

    @Override
    public void addDNSQueryStats(int index, int allowedCount, int blockedCount) {
        if (index >= 0 && index < serverIds.length) {
            result.dnsCounters.addDNSQueryStats(serverIds[index], allowedCount, blockedCount);
        }
    }

    @Override
    public void startEventRecord(long deviceWallTime) {
        startEventDeviceWallTime = deviceWallTime;
    }

    @Override
    public void stopEventRecord(long deviceWallTime, long timeDelta) {
        stopEventDeviceWallTime = deviceWallTime;
        stopEventTimeDelta = timeDelta;
    }

    @Override
    public void endUsageRecord() {
    }

    public DataUsageFlush getDataUsageFlush() {
        return result;
    }

    public Long getStartEventDeviceWallTime() {
        return startEventDeviceWallTime;
    }

    public Long getStopEventDeviceWallTime() {
        return stopEventDeviceWallTime;
    }

    public Long getStopEventTimeDelta() {
        return stopEventTimeDelta;
    }
}

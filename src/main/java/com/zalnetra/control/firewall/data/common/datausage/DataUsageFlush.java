/*
 * Holds one parsed data-usage record in final-reference groups: period and network info, Android
 * traffic counters, VPN totals, and per-host site and DNS counters. SitesCounters and DNSCounters
 * are growable parallel arrays. Each host index i owns two counter slots, 2i and 2i+1, and only
 * the first size entries are live. Entries are appended one host at a time and repeated hosts are
 * never merged. SitesCounters.computeTotals folds the site entries into a fresh VPNCounters. The
 * nested holders are public and their counters mutable, so any holder of a record can change them
 * in place.
 */
package com.zalnetra.control.firewall.data.common.datausage;

import com.zalnetra.control.firewall.common.id.EncodedServerId;

import java.util.Arrays;

public final class DataUsageFlush implements VPNEvent {

    /**
     * Each host has two counter slots (tx/rx for sites, allowed/blocked for DNS), so every counter
     * array is this many times the length of its host array.
     */
    public static final int DNS_SIZE_COUNTERS_MULTIPLIERS = 2;
    public static final int SITES_SIZE_COUNTERS_MULTIPLIERS = 2;

    public final BasicInfo basicInfo;
    public final AndroidCounters androidCounters;
    /**
     * This is null when the record comes from DataUsageFlushBuilder, which passes null here;
     * sitesCounters.computeTotals can supply a value of this type.
     */
    public final VPNCounters vpnCounters;
    public final SitesCounters sitesCounters;
    public final DNSCounters dnsCounters;

    public DataUsageFlush(BasicInfo basicInfo, AndroidCounters androidCounters, VPNCounters vpnCounters, SitesCounters sitesCounters, DNSCounters dnsCounters) {
        super();
        this.basicInfo = basicInfo;
        this.androidCounters = androidCounters;
        this.vpnCounters = vpnCounters;
        this.sitesCounters = sitesCounters;
        this.dnsCounters = dnsCounters;
    }

    public static final class BasicInfo {
        public final long uid;
        public final int periodId;
        public final int networkType;
        public final String mobileNetworkIdentifier;
        public final String wifiCapabilities;

        public BasicInfo(long uid, int periodId, int networkType, String mobileNetworkIdentifier, String wifiCapabilities) {
            super();
            this.uid = uid;
            this.periodId = periodId;
            this.networkType = networkType;
            this.mobileNetworkIdentifier = mobileNetworkIdentifier;
            this.wifiCapabilities = wifiCapabilities;
        }

        /**
         * Half-open range test. With firstPeriod 3 and endPeriodExclusive 5, periods 3 and 4 match
         * and 5 does not; equal bounds match nothing.
         */
        public boolean isWithin(int firstPeriod, int endPeriodExclusive) {
            return periodId >= firstPeriod && periodId < endPeriodExclusive;
        }
    }

    public static final class AndroidCounters {
        public final long mobileTxBytes;
        public final long mobileTxPackets;
        public final long mobileRxBytes;
        public final long mobileRxPackets;
        public final long totalTxBytes;
        public final long totalTxPackets;
        public final long totalRxBytes;
        public final long totalRxPackets;

        public AndroidCounters(long mobileTxBytes, long mobileTxPackets, long mobileRxBytes, long mobileRxPackets, long totalTxBytes, long totalTxPackets, long totalRxBytes, long totalRxPackets) {
            super();
            this.mobileTxBytes = mobileTxBytes;
            this.mobileTxPackets = mobileTxPackets;
            this.mobileRxBytes = mobileRxBytes;
            this.mobileRxPackets = mobileRxPackets;
            this.totalTxBytes = totalTxBytes;
            this.totalTxPackets = totalTxPackets;
            this.totalRxBytes = totalRxBytes;
            this.totalRxPackets = totalRxPackets;
        }
    }

    /**
     * These are mutable running totals; the no-argument constructor starts them at zero so they
     * can be accumulated through addUsageStats.
     */
    public static final class VPNCounters {
        public long txPackets;
        public long txBytes;
        public long rxPackets;
        public long rxBytes;

        public VPNCounters() {
            super();
            this.txPackets = 0;
            this.txBytes = 0;
            this.rxPackets = 0;
            this.rxBytes = 0;
        }

        public VPNCounters(long txPackets, long txBytes, long rxPackets, long rxBytes) {
            super();
            this.txPackets = txPackets;
            this.txBytes = txBytes;
            this.rxPackets = rxPackets;
            this.rxBytes = rxBytes;
        }

        /**
         * Adds each delta in place with plain long arithmetic, so negative deltas are accepted and
         * sums past Long.MAX_VALUE wrap.
         */
        public void addUsageStats(long txPacketsAdd, long txBytesAdd, long rxPacketsAdd, long rxBytesAdd) {
            this.txPackets += txPacketsAdd;
            this.txBytes += txBytesAdd;
            this.rxPackets += rxPacketsAdd;
            this.rxBytes += rxBytesAdd;
        }
    }

    /**
     * Site entries are kept as parallel arrays: hosts[i] pairs with bcounters and pcounters slots
     * 2i (tx) and 2i+1 (rx), and size counts the live entries.
     */
    public static final class SitesCounters {
        public EncodedServerId[] hosts;
        // Per host: even slot holds the tx counter, odd slot the rx counter.
        public long[] bcounters;
        /**
         * Packet counts per slot are int while byte counts are long; the slot layout matches
         * bcounters.
         */
        public int[] pcounters;
        public int size;

        /**
         * A capacity of 0 is accepted because the first add grows the arrays; a negative capacity
         * makes the array allocation throw NegativeArraySizeException.
         */
        public SitesCounters(int initialCapacity) {
            super();
            this.bcounters = new long[initialCapacity * SITES_SIZE_COUNTERS_MULTIPLIERS];
            this.pcounters = new int[initialCapacity * SITES_SIZE_COUNTERS_MULTIPLIERS];
            this.hosts = new EncodedServerId[initialCapacity];
            this.size = 0;
        }

        public void addSiteUsageStats(EncodedServerId sId, long txBCount, int txPCount, long rxBCount, int rxPCount) {
            // Grows only when full: hosts goes from n to 2n+1 and each counter array from 2n to
            // 4n+2, which keeps the counter arrays at exactly twice the host array. From capacity
            // 0, the first add yields 1 host slot and 2 counter slots.
            if (this.size == this.hosts.length) {
                this.bcounters = Arrays.copyOf(this.bcounters, this.bcounters.length * SITES_SIZE_COUNTERS_MULTIPLIERS + SITES_SIZE_COUNTERS_MULTIPLIERS);
                this.pcounters = Arrays.copyOf(this.pcounters, this.pcounters.length * SITES_SIZE_COUNTERS_MULTIPLIERS + SITES_SIZE_COUNTERS_MULTIPLIERS);
                this.hosts = Arrays.copyOf(this.hosts, this.hosts.length * 2 + 1);
            }
            // Appends without searching for sId, so the same host added twice takes two entries; a
            // null sId is stored as is.
            this.hosts[this.size] = sId;
            this.bcounters[this.size * 2 + 0] = txBCount;
            this.pcounters[this.size * 2 + 0] = txPCount;
            this.bcounters[this.size * 2 + 1] = rxBCount;
            this.pcounters[this.size * 2 + 1] = rxPCount;
            ++this.size;
        }

        /**
         * Sums only the live entries, widening int packet counts into long totals; with size 0 it
         * returns all zeros. Example: entries (tx 100 B/2 p, rx 300 B/4 p) and (tx 50 B/1 p, rx
         * 0/0) give tx 150 bytes and 3 packets, and rx 300 bytes and 4 packets.
         */
        public VPNCounters computeTotals() {
            long totalTxPackets = 0;
            long totalTxBytes = 0;
            long totalRxPackets = 0;
            long totalRxBytes = 0;
            for (int i = 0; i < this.size; ++i) {
                totalTxBytes += this.bcounters[2 * i + 0];
                totalTxPackets += this.pcounters[2 * i + 0];
                totalRxBytes += this.bcounters[2 * i + 1];
                totalRxPackets += this.pcounters[2 * i + 1];
            }
            return new VPNCounters(totalTxPackets, totalTxBytes, totalRxPackets, totalRxBytes);
        }
    }

    /**
     * Host i's allowed query count is in slot 2i and its blocked count in slot 2i+1. Only the first size
     * hosts are in use.
     */
    public static final class DNSCounters {
        public EncodedServerId[] hosts;
        public int[] counters;
        public int size;

        public DNSCounters(int initialCapacity) {
            super();
            this.counters = new int[initialCapacity * DNS_SIZE_COUNTERS_MULTIPLIERS];
            this.hosts = new EncodedServerId[initialCapacity];
            this.size = 0;
        }

        /**
         * Appends one host using the same growth rule as SitesCounters (hosts n to 2n+1, counters
         * 2n to 4n+2); repeated hosts get separate entries.
         */
        public void addDNSQueryStats(EncodedServerId sId, int allowedCount, int blockedCount) {
            if (this.size == this.hosts.length) {
                this.counters = Arrays.copyOf(this.counters, this.counters.length * DNS_SIZE_COUNTERS_MULTIPLIERS + DNS_SIZE_COUNTERS_MULTIPLIERS);
                this.hosts = Arrays.copyOf(this.hosts, this.hosts.length * 2 + 1);
            }
            this.hosts[this.size] = sId;
            this.counters[this.size * 2 + 0] = allowedCount;
            this.counters[this.size * 2 + 1] = blockedCount;
            ++this.size;
        }

        /**
         * Only resets the count. Old entries stay in the arrays until later adds overwrite them,
         * and the grown capacity is kept.
         */
        public void clearDNSQueryStats() {
            this.size = 0;
        }
    }
}

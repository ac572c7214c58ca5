package com.zalnetra.control.firewall.base.datamanager;

import android.net.TrafficStats;
import android.util.Log;

import com.zalnetra.control.firewall.base.DNSInfo;
import com.zalnetra.control.firewall.base.IPInfo;
import com.zalnetra.control.firewall.base.OSSupport;
import com.zalnetra.control.firewall.base.dpi.DeepPacketInspector;
import com.zalnetra.control.firewall.base.dpi.TCPDeepPacketInspector;
import com.zalnetra.control.firewall.common.DPIStatusBlock;
import com.zalnetra.control.firewall.common.DynamicSecurityCategories;
import com.zalnetra.control.firewall.common.SocketId;
import com.zalnetra.control.firewall.common.TLSSecurity;
import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.common.id.ServerIdEncoder;
import com.zalnetra.control.firewall.common.id.ServerIdFlags;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlush;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Connects the packet engine to classification, usage contexts, usage records, device status and
 * quarantine. The TCP, UDP and TUN threads call in concurrently.
 * <p>
 * Locks: sites guards the site table, siteIdEncoder, siteClassification and the mutable fields of
 * every SiteUsageStats; dnsQueryStats guards the DNS table and dnsIdEncoder; contextLock guards
 * networkContextManager, which has no locking of its own. This class never holds two of its own
 * locks at once, and the packet engine's locks (TCPStream, UDPSocket, the shared UDP inspector)
 * are always taken before them.
 */
public final class DataUsageManager implements ConfigurationManager.ConfigurationChangedListener {

    private static final String LOG_TAG = "VPN.DUM";

    /**
     * An entry with no open stream and no traffic is dropped after this many flushes. Contexts
     * flush every 15 minutes while traffic flows, so this is about an hour.
     */
    private static final int MAX_NO_USE_FLUSHES = 4;

    /**
     * Always the same instance, so DNSServers.updateServers sees an unchanged list.
     */
    private static final InetAddress[] NO_DNS_SERVERS = new InetAddress[0];

    private static final int DNS_PORT = 53;

    private final OSSupport osSupport;
    private final ConfigurationManager configurationManager;
    private final LocalNotificationManager localNotificationManager;
    private final ClassificationManager classificationManager;
    private final NetworkContextManager networkContextManager;
    private final StatisticsManager statisticsManager;
    private final DeviceStatusManager deviceStatusManager;
    private final QuarantineManager quarantineManager;

    private final HashMap<EncodedServerId, SiteUsageStats> sites = new HashMap<>();
    /**
     * Sites waiting for a server classification, so each gets one query at a time.
     */
    private final HashSet<SiteUsageStats> pendingSiteQueries = new HashSet<>();
    /**
     * Per-flow stats of connections that failed the TLS verification rules. They stay out of the
     * site table, so the block ends with the flow, and are dropped after their last flush.
     */
    private final HashSet<SiteUsageStats> blockedFlows = new HashSet<>();
    private final ServerIdEncoder siteIdEncoder = new ServerIdEncoder();
    private final HostClassification siteClassification = new HostClassification();

    /**
     * Scratch for allowSocketConnection, guarded by its own monitor.
     */
    private final HostClassification socketClassification = new HostClassification();

    private final HashMap<EncodedServerId, DNSQueryStats> dnsQueryStats = new HashMap<>();
    private final ServerIdEncoder dnsIdEncoder = new ServerIdEncoder();

    private final Object contextLock = new Object();
    private boolean contextsInitialized = false;
    /**
     * True while the current context is past a hard cap. Sites that follow the cap are then
     * blocked.
     */
    private volatile boolean contextCapped = false;

    /**
     * DNS servers cached until the next connectivity change; networkInfoLock keeps a fetch from
     * storing values older than an invalidation.
     */
    private final Object networkInfoLock = new Object();
    private volatile InetAddress[] dnsServers;

    public DataUsageManager(OSSupport osSupport, ConfigurationManager configurationManager, LocalNotificationManager localNotificationManager) {
        this.osSupport = osSupport;
        this.configurationManager = configurationManager;
        this.localNotificationManager = localNotificationManager;

        final File filesDir = osSupport.getBaseFilesDir();
        // Detailed usage files get their own directory, because SequentialFileNames renames and
        // deletes files in the directory it is given.
        final File usageDir = new File(filesDir, "du");
        usageDir.mkdirs();

        this.classificationManager = new ClassificationManager(configurationManager, osSupport);
        this.networkContextManager = new NetworkContextManager(configurationManager, filesDir, localNotificationManager);
        this.statisticsManager = new StatisticsManager(usageDir, configurationManager);
        this.deviceStatusManager = new DeviceStatusManager(configurationManager, osSupport);
        this.quarantineManager = new QuarantineManager(configurationManager);

        // The configuration is loaded before the contexts are set up, so they start from it.
        // configurationUpdated leaves the contexts alone until then.
        configurationManager.loadConfiguration(this);

        final long now = System.currentTimeMillis();
        synchronized (contextLock) {
            int contextId = networkContextManager.initialize(configurationManager, now, osSupport);
            classificationManager.setNetworkContextParameters(contextId);
            contextCapped = networkContextManager.updateTxRxBytes(now, 0L, 0L);
            contextsInitialized = true;
        }
    }

    /**
     * Re-applies a newly loaded configuration to classification, the usage contexts and
     * quarantine. Every site is classified again on its next check.
     */
    @Override
    public void configurationUpdated() {
        Log.i(LOG_TAG, "configurationUpdated()");
        classificationManager.configurationUpdated();
        final long now = System.currentTimeMillis();
        synchronized (contextLock) {
            if (contextsInitialized) {
                networkContextManager.changeConfiguration(configurationManager);
                contextCapped = networkContextManager.updateTxRxBytes(now, 0L, 0L);
            }
            // Also reloads the enforced masks, which configurationUpdated above does not.
            classificationManager.setNetworkContextParameters(networkContextManager.getCurrentContext().contextId);
        }
        // The quarantine policy may have changed.
        applyQuarantine();
        resetVerdicts();
    }

    /**
     * Policy gate for a new flow, from its destination address alone. A refused TCP flow gets a
     * reset and a refused UDP flow is dropped.
     */
    public boolean allowSocketConnection(SocketId socketId) {
        final GlobalClassification type;
        final long securityReason;
        final long complianceReason;
        synchronized (socketClassification) {
            classificationManager.getSocketClassification(socketId, false, socketClassification);
            type = socketClassification.getGlobalClassification();
            securityReason = socketClassification.getSecurityCategoryBlocks();
            complianceReason = socketClassification.getComplianceCategoryBlocks();
        }
        if (type == GlobalClassification.DENY_ALWAYS) {
            siteBlocked(addressString(socketId), securityReason, complianceReason);
            return false;
        }
        // Name lookups stay open under a cap, as in UDPSocket.write, so sites that ignore the cap
        // can still be resolved.
        if (type == GlobalClassification.FOLLOW_CAP && contextCapped && socketId.getDstport() != DNS_PORT) {
            siteBlocked(addressString(socketId), 0L, 0L);
            return false;
        }
        return true;
    }

    /**
     * Returns the shared counters of the flow's server, never null, and takes a reference that
     * releaseCounterSet gives back. The server is classified now; a flow that fails the TLS
     * verification rules gets blocked counters of its own.
     *
     * @param tcp Selects the generic TCP or UDP encoding when dpi is null.
     * @param dpi Inspector that has reached its verdict, or null.
     */
    public SiteUsageStats getCounterSet(SocketId socketId, boolean tcp, DeepPacketInspector dpi) {
        SiteUsageStats site;
        DPIStatusBlock tlsBlock = null;
        BlockNotice notice;
        synchronized (sites) {
            if (dpi != null) {
                dpi.encodeServerId(siteIdEncoder, socketId);
            } else {
                siteIdEncoder.encode(tcp ? ServerIdFlags.PROTO_TCP_UNSPECIFIED : ServerIdFlags.PROTO_UDP_UNSPECIFIED, socketId, null);
            }
            final EncodedServerId id = siteIdEncoder.getTmpEncodedServerId();
            site = sites.get(id);
            if (site == null) {
                site = new SiteUsageStats(id.copy());
                sites.put(site.host, site);
            }
            final boolean wasAllowed = site.allowed;
            classifyLocked(site, true);
            notice = applyVerdictLocked(site, wasAllowed);

            // The certificate rules apply to this connection's handshake only, so a failure
            // blocks this flow and leaves the shared counters alone.
            if (dpi instanceof TCPDeepPacketInspector && isSecurityEnabled()) {
                tlsBlock = ((TCPDeepPacketInspector) dpi).checkTLS(siteClassification.getTLSVerificationRules());
            }
            if (tlsBlock != null) {
                site = new SiteUsageStats(site.host);
                site.blockType = GlobalClassification.DENY_ALWAYS;
                site.incomplete = false;
                applyVerdictLocked(site, false);
                blockedFlows.add(site);
            }
            site.streams++;
            site.noUseCount = 0;
        }
        if (notice != null) {
            siteBlocked(notice.site, notice.securityReason, notice.complianceReason);
        }
        if (tlsBlock != null) {
            dpiSecurityBlock(site.host, tlsBlock);
        }
        return site;
    }

    /**
     * Adds the deltas to the site, if any, and to the current usage context, which detects cap
     * breaches and period or network changes.
     */
    public void updateTxRxBytes(SiteUsageStats site, long txBytes, int txPackets, long rxBytes, int rxPackets) {
        if (txBytes == 0L && rxBytes == 0L && txPackets == 0 && rxPackets == 0) {
            return;
        }
        if (site != null) {
            synchronized (sites) {
                site.updateTxRxBytes(txBytes, txPackets, rxBytes, rxPackets);
                site.noUseCount = 0;
            }
        }

        // Only the bytes counted toward the contexts are adjusted; the site records keep the
        // actual counts.
        final ConfigurationManager.DataUsageAdjuster adjuster = configurationManager.getDataUsageBytesAdjustment();
        if (adjuster != null) {
            txBytes = adjuster.adjust(txBytes);
            rxBytes = adjuster.adjust(rxBytes);
        }

        final long now = System.currentTimeMillis();
        final BasicNetworkUsageParser.BasicVPNStatistics flushed;
        synchronized (contextLock) {
            // Cheap unless the period ended or the network details are due for a re-read.
            flushed = networkContextManager.setContext(osSupport, now, false);
            if (flushed != null) {
                classificationManager.setNetworkContextParameters(networkContextManager.getCurrentContext().contextId);
            }
            contextCapped = networkContextManager.updateTxRxBytes(now, txBytes, rxBytes);
        }
        if (flushed != null) {
            contextChanged(flushed);
        }
    }

    /**
     * Recomputes allowed from the site's classification and the cap, classifying the site again
     * when its verdict was cleared or is still incomplete.
     */
    public void checkBlocked(SiteUsageStats site) {
        if (site == null) {
            return;
        }
        final BlockNotice notice;
        synchronized (sites) {
            final boolean wasAllowed = site.allowed;
            if (site.blockType == null || site.incomplete) {
                if (blockedFlows.contains(site)) {
                    // A flush cleared the verdict, but a TLS block lasts as long as the flow.
                    site.blockType = GlobalClassification.DENY_ALWAYS;
                } else {
                    classifyLocked(site, true);
                }
            }
            notice = applyVerdictLocked(site, wasAllowed);
        }
        if (notice != null) {
            siteBlocked(notice.site, notice.securityReason, notice.complianceReason);
        }
    }

    /**
     * Gives back the reference taken by getCounterSet. Counters left unused are dropped on a later
     * flush.
     */
    public void releaseCounterSet(SiteUsageStats site) {
        if (site == null) {
            return;
        }
        synchronized (sites) {
            if (site.streams > 0) {
                site.streams--;
            }
        }
    }

    /**
     * Records a connection blocked by the TLS policy: a device status event, a notification and
     * the context's security block count.
     */
    public void dpiSecurityBlock(EncodedServerId host, DPIStatusBlock block) {
        deviceStatusManager.addSecurityBlockEvent(System.currentTimeMillis(), host, block);
        siteBlocked(siteName(host), DynamicSecurityCategories.DPI_MITM, 0L);
    }

    public boolean isSecurityEnabled() {
        return configurationManager.getConfigurationFlags().isVpnSecurityEnabled();
    }

    public TLSSecurity getTLSSecurity() {
        return configurationManager.getTLSSecurity();
    }

    public long getAccountId() {
        return configurationManager.getAccountId();
    }

    public boolean isWifi() {
        synchronized (contextLock) {
            return networkContextManager.isWifi();
        }
    }

    /**
     * The current network's DNS servers, never null. The same array is returned until the next
     * connectivity change.
     */
    public InetAddress[] getDNSInfo() {
        InetAddress[] servers = dnsServers;
        if (servers != null) {
            return servers;
        }
        synchronized (networkInfoLock) {
            servers = dnsServers;
            if (servers == null) {
                final DNSInfo dnsInfo = osSupport.getDNSInfo();
                // An empty answer is not cached, so the next call asks again.
                if (dnsInfo == null || dnsInfo.dnsServers == null || dnsInfo.dnsServers.length == 0) {
                    return NO_DNS_SERVERS;
                }
                servers = dnsInfo.dnsServers;
                dnsServers = servers;
            }
            return servers;
        }
    }

    public IPInfo getIPInfo() {
        return osSupport.getIPAddresses();
    }

    /**
     * Drops the cached DNS servers and picks the usage context for the new network.
     */
    public void connectivityChanged() {
        synchronized (networkInfoLock) {
            dnsServers = null;
        }
        final long now = System.currentTimeMillis();
        final BasicNetworkUsageParser.BasicVPNStatistics flushed;
        synchronized (contextLock) {
            flushed = networkContextManager.setContext(osSupport, now, true);
            classificationManager.setNetworkContextParameters(networkContextManager.getCurrentContext().contextId);
            // Re-evaluates the cap against the context now current.
            contextCapped = networkContextManager.updateTxRxBytes(now, 0L, 0L);
        }
        if (flushed != null) {
            contextChanged(flushed);
        }
    }

    public void getDNSQueryClassification(ServerNameDecoder name, HostClassification hostClassification) {
        classificationManager.getHostNameClassification(name, true, hostClassification);
    }

    /**
     * Counts one DNS query for the name, and on a block, records it and posts a notification.
     */
    public void updateDNSQueryStats(ServerNameDecoder name, boolean blocked, HostClassification hostClassification) {
        synchronized (dnsQueryStats) {
            dnsIdEncoder.encode(ServerIdFlags.PROTO_META_DNS, name);
            final EncodedServerId id = dnsIdEncoder.getTmpEncodedServerId();
            DNSQueryStats stats = dnsQueryStats.get(id);
            if (stats == null) {
                stats = new DNSQueryStats(id.copy());
                dnsQueryStats.put(stats.host, stats);
            }
            stats.noUseCount = 0;
            stats.incrementQueryCount(blocked);
        }
        synchronized (contextLock) {
            networkContextManager.updateServerChecks();
        }
        if (blocked) {
            siteBlocked(name.toDisplayString(), hostClassification.getSecurityCategoryBlocks(), hostClassification.getComplianceCategoryBlocks());
        }
    }

    public void addClassificationQuery(ClassificationManager.ClassificationManagerQuery query) {
        classificationManager.addClassificationQuery(query);
    }

    /**
     * Flushes the current context and all site and DNS counters into one usage record, and writes
     * it to the usage file, which is then closed.
     *
     * @param closing Also writes the VPN closing record.
     * @param send    Uploads the usage files afterwards, on the calling thread.
     */
    public void writeDataUsageNow(boolean closing, boolean send) {
        final BasicNetworkUsageParser.BasicVPNStatistics stats;
        synchronized (contextLock) {
            stats = networkContextManager.forceFlush();
        }
        statisticsManager.add(buildFlush(stats));
        statisticsManager.writeNow(closing);
        localNotificationManager.expire();
        if (send) {
            statisticsManager.sendUsageData();
        }
    }

    /**
     * Downloads a new configuration. Once it is loaded, configurationUpdated applies it.
     */
    public void fetchNewPolicyConfiguration() throws IOException {
        configurationManager.fetchNewConfiguration(this);
    }

    /**
     * Drops the site and DNS tables. Call writeDataUsageNow first; counts arriving after it are
     * not reported.
     */
    public void close() {
        synchronized (sites) {
            sites.clear();
            pendingSiteQueries.clear();
            blockedFlows.clear();
        }
        synchronized (dnsQueryStats) {
            dnsQueryStats.clear();
        }
    }

    public DeviceStatusManager getDeviceStatusManager() {
        return deviceStatusManager;
    }

    public boolean isQuarantined() {
        return classificationManager.isQuarantined();
    }

    /**
     * Quarantines or releases the device from its current security state and the configured
     * quarantine policy.
     */
    public void checkQuarantine(int deviceSecurityScore, long deviceVulnerabilitiesMask) {
        synchronized (quarantineManager) {
            quarantineManager.update(deviceSecurityScore, deviceVulnerabilitiesMask);
        }
        applyQuarantine();
    }

    private void applyQuarantine() {
        final boolean quarantine;
        synchronized (quarantineManager) {
            quarantine = quarantineManager.check();
            if (quarantine == classificationManager.isQuarantined()) {
                return;
            }
            if (quarantine) {
                classificationManager.quarantine();
            } else {
                classificationManager.unquarantine();
            }
        }
        Log.i(LOG_TAG, "quarantine=" + quarantine);
        resetVerdicts();
        if (quarantine) {
            localNotificationManager.addQuarantineNotification();
        } else {
            localNotificationManager.addUnquarantineNotification();
        }
    }

    /**
     * Books the site and DNS counters under the context that was just left, and re-checks every
     * site against the new context.
     */
    private void contextChanged(BasicNetworkUsageParser.BasicVPNStatistics flushed) {
        Log.i(LOG_TAG, "contextChanged: period " + flushed.periodId + " context " + flushed.contextId + " flushed");
        resetVerdicts();
        statisticsManager.add(buildFlush(flushed));
        statisticsManager.writeLater();
        localNotificationManager.expire();
    }

    /**
     * Caller must hold the sites lock. Fills siteClassification and the site's verdict, and queues
     * a server query when the verdict is still incomplete.
     */
    private void classifyLocked(SiteUsageStats site, boolean mayQuery) {
        classificationManager.getClassification(site.host, false, siteClassification);
        site.blockType = siteClassification.getGlobalClassification();
        site.incomplete = siteClassification.isIncomplete();
        // Only names can be incomplete, since a server id without one gets explicit categories.
        if (site.incomplete && mayQuery && pendingSiteQueries.add(site)) {
            classificationManager.addClassificationQuery(new SiteQuery(site));
        }
    }

    /**
     * Caller must hold the sites lock. Returns the notice to post when the site has just become
     * blocked, or null. siteClassification must hold the site's classification when a deny is new.
     */
    private BlockNotice applyVerdictLocked(SiteUsageStats site, boolean wasAllowed) {
        site.contextLimitReached = site.blockType == GlobalClassification.FOLLOW_CAP && contextCapped;
        site.allowed = site.blockType != GlobalClassification.DENY_ALWAYS && !site.contextLimitReached;
        if (!wasAllowed || site.allowed) {
            return null;
        }
        if (site.contextLimitReached) {
            return new BlockNotice(siteName(site.host), 0L, 0L);
        }
        return new BlockNotice(siteName(site.host), siteClassification.getSecurityCategoryBlocks(), siteClassification.getComplianceCategoryBlocks());
    }

    /**
     * Server answer for a site queried by classifyLocked. The site is classified again in full,
     * since the answer covers only its name. It is not queried again from here, so a name that
     * stays incomplete is asked for again only on its next check.
     */
    private void siteClassified(SiteUsageStats site) {
        final BlockNotice notice;
        synchronized (sites) {
            pendingSiteQueries.remove(site);
            final boolean wasAllowed = site.allowed;
            classifyLocked(site, false);
            notice = applyVerdictLocked(site, wasAllowed);
        }
        if (notice != null) {
            siteBlocked(notice.site, notice.securityReason, notice.complianceReason);
        }
    }

    private void resetVerdicts() {
        synchronized (sites) {
            for (SiteUsageStats site : sites.values()) {
                site.blockType = null;
            }
        }
    }

    /**
     * Counts a block with a security reason in the current context, and posts the notification.
     * Both reasons 0 means a cap block.
     */
    private void siteBlocked(String site, long securityReason, long complianceReason) {
        if (securityReason != 0L) {
            synchronized (contextLock) {
                networkContextManager.updateSecurityBlocks(securityReason);
            }
        }
        localNotificationManager.processSiteBlockedNotification(site, securityReason, complianceReason);
    }

    /**
     * Moves every counter into one record under the context snapshot, and drops entries that have
     * been idle for MAX_NO_USE_FLUSHES flushes.
     */
    private DataUsageFlush buildFlush(BasicNetworkUsageParser.BasicVPNStatistics stats) {
        final DataUsageFlush.VPNCounters vpnCounters = new DataUsageFlush.VPNCounters();
        final DataUsageFlush.SitesCounters sitesCounters;
        synchronized (sites) {
            sitesCounters = new DataUsageFlush.SitesCounters(sites.size() + blockedFlows.size());
            for (Iterator<SiteUsageStats> iter = sites.values().iterator(); iter.hasNext(); ) {
                final SiteUsageStats site = iter.next();
                site.flushTo(vpnCounters, sitesCounters);
                if (site.streams == 0 && ++site.noUseCount > MAX_NO_USE_FLUSHES) {
                    iter.remove();
                }
            }
            for (Iterator<SiteUsageStats> iter = blockedFlows.iterator(); iter.hasNext(); ) {
                final SiteUsageStats site = iter.next();
                site.flushTo(vpnCounters, sitesCounters);
                if (site.streams == 0) {
                    iter.remove();
                }
            }
        }

        final DataUsageFlush.DNSCounters dnsCounters;
        synchronized (dnsQueryStats) {
            dnsCounters = new DataUsageFlush.DNSCounters(dnsQueryStats.size());
            for (Iterator<DNSQueryStats> iter = dnsQueryStats.values().iterator(); iter.hasNext(); ) {
                final DNSQueryStats queryStats = iter.next();
                queryStats.flushTo(dnsCounters);
                if (++queryStats.noUseCount > MAX_NO_USE_FLUSHES) {
                    iter.remove();
                }
            }
        }

        final DataUsageFlush.AndroidCounters androidCounters = new DataUsageFlush.AndroidCounters(
                TrafficStats.getMobileTxBytes(), TrafficStats.getMobileTxPackets(),
                TrafficStats.getMobileRxBytes(), TrafficStats.getMobileRxPackets(),
                TrafficStats.getTotalTxBytes(), TrafficStats.getTotalTxPackets(),
                TrafficStats.getTotalRxBytes(), TrafficStats.getTotalRxPackets());
        final DataUsageFlush.BasicInfo basicInfo = new DataUsageFlush.BasicInfo(stats.uid, stats.periodId, stats.networkType, stats.mobileNetworkIdentifier, null);
        return new DataUsageFlush(basicInfo, androidCounters, vpnCounters, sitesCounters, dnsCounters);
    }

    /**
     * The host name, or the address when the server id has no name.
     */
    private static String siteName(EncodedServerId host) {
        final String name = host.toNameString();
        return (name != null && name.length() > 0) ? name : host.toIPString();
    }

    private static String addressString(SocketId socketId) {
        final InetSocketAddress address = socketId.getDestinationAddress();
        return address != null ? address.getAddress().getHostAddress() : socketId.toString();
    }

    /**
     * A block found while holding the sites lock, posted after it is released.
     */
    private static final class BlockNotice {
        final String site;
        final long securityReason;
        final long complianceReason;

        BlockNotice(String site, long securityReason, long complianceReason) {
            this.site = site;
            this.securityReason = securityReason;
            this.complianceReason = complianceReason;
        }
    }

    /**
     * Server classification request for one site's name, in the context scope that flows use.
     */
    private final class SiteQuery implements ClassificationManager.ClassificationManagerQuery {
        private final SiteUsageStats site;
        private final ServerNameDecoder name = new ServerNameDecoder();

        SiteQuery(SiteUsageStats site) {
            this.site = site;
            // The host is a private copy that never changes, so the decoder can point into it.
            site.host.to(name);
        }

        @Override
        public ServerNameDecoder getName() {
            return name;
        }

        @Override
        public boolean isGlobalScope() {
            return false;
        }

        @Override
        public void classified(HostClassification hostClassification) {
            siteClassified(site);
        }

        @Override
        public String toString() {
            return "SiteQuery [name=" + name + "]";
        }
    }
}

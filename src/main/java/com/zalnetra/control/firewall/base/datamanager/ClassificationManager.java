/*
 * Classifies sockets, encoded server ids and host names by combining address and name
 * classifications from the configuration with a cache of server-supplied security and compliance
 * categories, then finishing each result with the enforced categories of the current network
 * context. Host-name queries added through addClassificationQuery are grouped by name and sent in
 * batches of up to 32 names over HTTPS from a runner scheduled on Async. Replies, or one-minute
 * zero-category entries when the request fails, are written into the cache, and every waiting
 * query for those names is then answered from it. The nameCache monitor guards the cache, the
 * shared lookup probe and all enforced and quarantine category fields, so lookups never see a
 * half-applied context or quarantine change. Quarantine ORs extra security categories into both
 * the global and the context enforced sets until unquarantine masks them out again.
 */
package com.zalnetra.control.firewall.base.datamanager;

import android.util.Log;

import com.zalnetra.control.firewall.base.OSSupport;
import com.zalnetra.control.firewall.common.DynamicSecurityCategories;
import com.zalnetra.control.firewall.common.InternalControlType;
import com.zalnetra.control.firewall.common.SitesDescriptor;
import com.zalnetra.control.firewall.common.SocketId;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;
import com.zalnetra.control.firewall.common.control.domain.ServerNameMatcher;
import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.common.id.ServerIdFlags;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;
import com.zalnetra.control.firewall.data.site.ServerNameClassification;
import com.zalnetra.control.firewall.data.site.SiteQueryWriter;
import com.zalnetra.control.firewall.data.site.SiteUpdateParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

public final class ClassificationManager {

    private static final String LOG_TAG = "VPN.CM";
    /**
     * Size that nameCacheCheck trims the cache back to, by idle time, after a put has created new
     * entries.
     */
    private static final int MAX_CACHE_SIZE = 300;
    /**
     * One minute in milliseconds; it sets the lifetime of failed lookups and is the unit of the
     * 24-hour trimming step.
     */
    private static final int MINUTE = 60000;

    private static final byte[] COM_ZALNETRA = { 3, 'c', 'o', 'm', 7, 'c','o','r','r','a','t','a' };
    public static final ServerNameMatcher ZALNETRA_MATCHER = new ServerNameMatcher(COM_ZALNETRA, COM_ZALNETRA.length, true);

    // TODO/3 Use EncodedServerId instead of ServerNameDecoder to avoid allocating?

    private final HashMap<NameCacheEntry, NameCacheEntry> nameCache = new HashMap<>();
    private final ConfigurationManager configurationManager;
    private final OSSupport osSupport;
    private int currentNetworkContextId = 0;
    /**
     * Effective enforced sets: global ones come from the configuration, context ones from the
     * policy zone of currentNetworkContextId, and both security sets also carry the quarantine
     * bits while quarantined.
     */
    private long currentGlobalEnforcedSecurityCategories = 0;
    private long currentGlobalEnforcedComplianceCategories = 0;
    private long currentContextEnforcedSecurityCategories = 0;
    private long currentContextEnforcedComplianceCategories = 0;

    /**
     * Zero means not quarantined; otherwise it holds the bits that quarantine() ORed into both
     * enforced security sets.
     */
    private long currentQuarantineSecurityCategories;
    /**
     * Complement of the 0x600 quarantine set, so ANDing with it clears exactly those two bits and
     * keeps every other bit.
     */
    private static final long NO_QUARANTINE_MASK = ~0x600L;

    /**
     * Reusable probe for cache lookups, so a lookup allocates no entry; its name is overwritten in
     * place, so it may only be used while holding the nameCache lock.
     */
    private final NameCacheEntry nameCacheLookupEntry = new NameCacheEntry(null, 0, 0, 0, 0);
    /**
     * Scratch result for configuration lookups, shared by all threads and guarded by its own
     * monitor.
     */
    private final ConfigurationManager.HostNameClassification tmpHostNameClassification = new ConfigurationManager.HostNameClassification();
    private final ClassificationQueryHandler classificationQueryHandler;

    ClassificationManager(ConfigurationManager configurationManager, OSSupport osSupport) {
        this.configurationManager = configurationManager;
        this.osSupport = osSupport;
        classificationQueryHandler = new ClassificationQueryHandler(this);
    }

    // Sets up the network context parameters from the configuration, under synchronization.
    void setNetworkContextParameters(int networkContextId) {
        // With no policy zone descriptor for the id (for example id 3 when only two descriptors
        // exist), the context sets fall back to the global blocks. The quarantine bits are ORed in
        // last because the reads above replace both sets.
        synchronized (nameCache) {
            currentNetworkContextId = networkContextId;
            currentGlobalEnforcedSecurityCategories = configurationManager.getSecurityBlocks();
            currentGlobalEnforcedComplianceCategories = configurationManager.getComplianceBlocks();
            UsagePolicyDescriptor[] policyZoneDescriptors = configurationManager.getPolicyZoneDescriptors();
            if (networkContextId < policyZoneDescriptors.length && policyZoneDescriptors[networkContextId] != null) {
                currentContextEnforcedSecurityCategories = policyZoneDescriptors[networkContextId].getSecurityBlocks();
                currentContextEnforcedComplianceCategories = policyZoneDescriptors[networkContextId].getComplianceBlocks();
            } else {
                currentContextEnforcedSecurityCategories = configurationManager.getSecurityBlocks();
                currentContextEnforcedComplianceCategories = configurationManager.getComplianceBlocks();
            }
            currentGlobalEnforcedSecurityCategories |= currentQuarantineSecurityCategories;
            currentContextEnforcedSecurityCategories |= currentQuarantineSecurityCategories;
        }
    }

    boolean isQuarantined() {
        synchronized (nameCache) {
            // Security category bits are never set outside quarantine, so this test is enough
            return currentQuarantineSecurityCategories != 0;
        }
    }

    void quarantine() {
        long securityCategories;
        // Both choices are applied to the two enforced sets at once, under the same lock that
        // finishClassification reads them with.
        if (configurationManager.isQuarantineBlocksBusinessApps()) {
            securityCategories = 0x600L;
        } else {
            securityCategories = DynamicSecurityCategories.QUARANTINE_LIST;
        }
        synchronized (nameCache) {
            currentQuarantineSecurityCategories = securityCategories;
            currentGlobalEnforcedSecurityCategories |= securityCategories;
            currentContextEnforcedSecurityCategories |= securityCategories;
        }
    }

    void unquarantine() {
        synchronized (nameCache) {
            currentQuarantineSecurityCategories = 0;
            // The other enforced bits survive, so a quarantine never erases blocks that came from
            // the configuration.
            currentGlobalEnforcedSecurityCategories &= NO_QUARANTINE_MASK;
            currentContextEnforcedSecurityCategories &= NO_QUARANTINE_MASK;
        }
    }

    /**
     * Refreshes the quarantine set without touching the enforced sets, which pick it up on the
     * next setNetworkContextParameters call. Cached server categories and expirations are kept.
     */
    void configurationUpdated() {
        synchronized (nameCache) {
            if (currentQuarantineSecurityCategories != 0) {
                currentQuarantineSecurityCategories = configurationManager.isQuarantineBlocksBusinessApps() ? 0x600L : DynamicSecurityCategories.QUARANTINE_LIST;
            }
            for (NameCacheEntry ce : nameCache.keySet()) {
                // Force refreshing the static content of this entry
                ce.staticClassification = 0;
                ce.tlsVerificationRules = null;
            }
        }
    }


    /**
     * Equality and hash use only the name, which lets the name-only probe find the stored entry
     * that the map keeps as both key and value.
     */
    static final class NameCacheEntry {
        private ServerNameDecoder name;
        /**
         * Absolute local time in ms; entries at or past it are ignored by lookups and removed by
         * nameCacheCheck.
         */
        long expiration;
        /**
         * Time of last put or lookup hit, used to pick entries to drop when the cache is too
         * large.
         */
        long last;
        long securityCategories;
        long complianceCategories;
        int staticClassification;
        SitesDescriptor.TLSVerificationRule[] tlsVerificationRules;
        /**
         * Flag bit marking staticClassification as filled. It makes a configuration result of 0
         * distinct from not-yet-computed.
         */
        public static final int STATIC_CLASSIFICATION_SET = (int)0x80000000;

        NameCacheEntry(ServerNameDecoder name, long expiration, long last, long securityCategories, long complianceCategories) {
            this.name = name;
            this.expiration = expiration;
            this.last = last;
            this.securityCategories = securityCategories;
            this.complianceCategories = complianceCategories;
            this.staticClassification = 0;
            this.tlsVerificationRules = null;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof NameCacheEntry)) {
                return false;
            }
            NameCacheEntry specificOther = (NameCacheEntry) other;
            return name.equals(specificOther.name);
        }

        @Override
        public String toString() {
            return "NameCacheEntry [name=" + name + "]";
        }
    }

    /** Update cache with new server name classifications.
     * @param referenceTime Time in milliseconds that the classification expirations are relative to.
     * @param snc The server name classifications to put in the cache. 
     */
    void addServerNameClassification(long referenceTime, ArrayList<ServerNameClassification> snc) {
        // Converts server-relative expirations to the local clock: with server time 1000 and local
        // time 5000, offset is 4000, so an expiration of 61000 becomes 65000.
        long now = System.currentTimeMillis();
        long offset = now - referenceTime;
        // One decoder is reused for every name, which works because nameCachePut clones it before
        // storing a new entry.
        ServerNameDecoder snd = new ServerNameDecoder();
        synchronized (nameCache) {
            boolean newEntries = false;
            for (ServerNameClassification serverNameClassification : snc) {
                snd.set(serverNameClassification.getName());
                // QUIET_SECURITY_BLOCK is always stripped from server-supplied security categories.
                newEntries |= nameCachePut(snd, serverNameClassification.getExpiration() + offset, now, serverNameClassification.getSecurityCategories() & ~DynamicSecurityCategories.QUIET_SECURITY_BLOCK, serverNameClassification.getObjectionableCategories());
            }
            if (newEntries) {
                // Trimming is only needed when the cache grew; updates to existing names leave its
                // size unchanged.
                nameCacheCheck(now);
            }
        }
    }

    /**
     * Existing entries have their static classification cleared so the configuration part is
     * merged again on the next lookup, and the server-supplied fields and last use are
     * overwritten. Returns true only when a new entry was created.
     */
    private boolean nameCachePut(final ServerNameDecoder name, final long expiration, final long last, final long securityCategories, final long objectionableCategories) {
        boolean result;
        // Caller must hold the nameCache lock because the shared probe is modified here.
        nameCacheLookupEntry.name = name;
        NameCacheEntry entry = nameCache.get(nameCacheLookupEntry);
        if (entry != null) {
            entry.expiration = expiration;
            entry.last = last;
            entry.securityCategories = securityCategories;
            entry.complianceCategories = objectionableCategories;
            entry.staticClassification = 0;
            result = false;
        } else {
            ServerNameDecoder copy = name.fullClone();
            NameCacheEntry ce = new NameCacheEntry(copy, expiration, last, securityCategories, objectionableCategories);
            nameCache.put(ce, ce);
            result = true;
        }
        return result;
    }

    private void nameCacheCheck(long now) {
        // Despite its name, this holds the smallest last-use time among unexpired entries, that
        // is, the least recently used one.
        long highestAge = Long.MAX_VALUE;
        Iterator<NameCacheEntry> iter = nameCache.keySet().iterator();
        while (iter.hasNext()) {
            NameCacheEntry ce = iter.next();
            // Expired entries are dropped on every check, even when the cache is under its size
            // limit.
            if (ce.expiration < now) {
                iter.remove();
            } else {
                long age = ce.last;
                if (age < highestAge) {
                    highestAge = age;
                }
            }
        }
        if (nameCache.size() > MAX_CACHE_SIZE) {
            // With the least recently used entry idle for 5 hours, maxAge is 18,000,000 ms.
            long maxAge =  now - highestAge;  // longest life seen in the cache;
            long step = 24 * 60 * MINUTE;  // 24 hr default
            if (maxAge > 0) {
                // reduce to max that can possibly have entries
                while (step >= maxAge) step /= 2;
            }
            // Victims are collected first and removed afterwards, because removing from the map
            // while iterating its key set would throw ConcurrentModificationException.
            ArrayList<NameCacheEntry> lst = new ArrayList<NameCacheEntry>();
            // Each pass halves the idle threshold until the size is at most 300 or the threshold
            // reaches zero.
            for (; nameCache.size() > MAX_CACHE_SIZE && step > 0; step /= 2) {
                for (NameCacheEntry ce : nameCache.keySet()) {
                    long age = now - ce.last;
                    if (age > step) {
                        lst.add(ce);
                    }
                }
                Log.i(LOG_TAG, "Removing " + lst.size() + " cache entries with last use more than " + step + " ms ago");
                for(NameCacheEntry ce : lst) {
                    nameCache.remove(ce);
                }
                lst.clear();
            }
            // When halving reached zero, no idle threshold was left to try, so the whole cache is
            // dropped.
            if (step == 0) {
                nameCache.clear();
            }
            Log.i(LOG_TAG, "Now have " + nameCache.size() + " cache entries.");
        }
    }

    private int getIPv4Classification(int ipAddress) {
        return configurationManager.getIPv4Classification(ipAddress);
    }

    private void getHostNameClassification(final ServerNameDecoder serverName, HostClassification result) {
        // Names matched by ZALNETRA_MATCHER get every security whitelist and bypass both the cache
        // and the configuration.
        if (ZALNETRA_MATCHER.match(serverName)) {
            result.addClassification(InternalControlType.ALL_SECURITY_WHITELISTS);
        } else {
            long now = System.currentTimeMillis();
            boolean fromCache = false;
            // A live cache hit refreshes last use and supplies the server categories. The static
            // part is reused only if a previous configuration lookup stored it.
            synchronized (nameCache) {
                nameCacheLookupEntry.name = serverName;
                NameCacheEntry ce = nameCache.get(nameCacheLookupEntry);
                if (ce != null) {
                    if (ce.expiration > now) {
                        ce.last = now;
                        result.setCategories(ce.securityCategories, ce.complianceCategories);
                        if ((ce.staticClassification & NameCacheEntry.STATIC_CLASSIFICATION_SET) != 0) {
                            result.addClassification(ce.staticClassification & ~NameCacheEntry.STATIC_CLASSIFICATION_SET);
                            result.setTLSVerificationRules(ce.tlsVerificationRules);
                            fromCache = true;
                        }
                    }
                }
            }
            // Configuration is consulted outside the nameCache lock. Locks nest only in the order
            // tmpHostNameClassification then nameCache, and no code takes them the other way
            // round.
            if (!fromCache) {
                synchronized (tmpHostNameClassification) {
                    tmpHostNameClassification.reset();  // Clear out all values before we use it
                    configurationManager.setHostNameClassification(serverName, tmpHostNameClassification);
                    // Copy values out of the config classification so we can store it if possible.
                    int classification = tmpHostNameClassification.classification;
                    SitesDescriptor.TLSVerificationRule[] tlsVerificationRules = tmpHostNameClassification.getTLSVerificationRules();
                    result.addClassification(classification);
                    result.setTLSVerificationRules(tlsVerificationRules);
                    result.addSecurityCategories(tmpHostNameClassification.securityCategoriesFlags);
                    synchronized (nameCache) {
                        nameCacheLookupEntry.name = serverName;
                        NameCacheEntry ce = nameCache.get(nameCacheLookupEntry);
                        // The result is stored only when the name already has a server entry.
                        // Names never queried are looked up in the configuration every time.
                        if (ce != null) {
                            ce.staticClassification = classification | NameCacheEntry.STATIC_CLASSIFICATION_SET;
                            // Configuration security flags are ORed into the cached server
                            // categories, so they persist until the next put overwrites them.
                            ce.securityCategories |= tmpHostNameClassification.securityCategoriesFlags;
                            ce.tlsVerificationRules = tlsVerificationRules;
                        }
                    }
                }
            }
        }
    }

    /** Look up a classification for a SocketId.
     * Will accept either an IPv4 or IPv6 address.
     * @param id The packet address information.
     * @param globalScope If true, the request is global (uses global policy), if false, it is context policy.
     * @param result Filled before return to contain the classification.
     */
    void getSocketClassification(final SocketId id, boolean globalScope, HostClassification result) {
        // result is cleared first because callers reuse one HostClassification for many lookups.
        result.clear();
        if (id.isIPv4()) {
            result.addClassification(getIPv4Classification(id.getIPv4Dst()));
        } else if (id.isIPv6()) {
            // TODO/5 IPv6 support
        }
        // An IPv6 address gets no address classification here, but the enforced categories are
        // still applied.
        finishClassification(globalScope, result);
    }

    void getHostNameClassification(final ServerNameDecoder name, boolean globalScope, HostClassification result) {
        result.clear();
        getHostNameClassification(name, result);
        finishClassification(globalScope, result);
    }

    void getClassification(final EncodedServerId esi, boolean globalScope, HostClassification result) {
        result.clear();
        if (esi.getAddressType() == ServerIdFlags.IPV4) {
            result.addClassification(getIPv4Classification(esi.getIpv4Address()));
        }
        if (esi.getNameType() == ServerIdFlags.DNS_NAME) {  // host name
            // A fresh decoder per call is needed because esi.to fills it with the name to be
            // classified.
            ServerNameDecoder name = new ServerNameDecoder();
            esi.to(name);
            getHostNameClassification(name, result);
        } else {
            // Without a DNS name, the result carries zero server categories; only an IPv4 address
            // classification can apply.
            result.setCategories(0L, 0L);
        }
        finishClassification(globalScope, result);
    }

    private void finishClassification(boolean globalScope, HostClassification result) {
        int contextId;
        long globalSecurity, globalCompliance, contextSecurity, contextCompliance;
        // All five values are copied under one lock so a concurrent context or quarantine change
        // cannot give a mix of old and new sets; finish then runs without the lock.
        synchronized (nameCache) {
            contextId = currentNetworkContextId;
            globalSecurity = currentGlobalEnforcedSecurityCategories;
            globalCompliance = currentGlobalEnforcedComplianceCategories;
            contextSecurity = currentContextEnforcedSecurityCategories;
            contextCompliance = currentContextEnforcedComplianceCategories;
        }
        result.finish(this.configurationManager.getConfigurationFlags(), globalScope, contextId, globalSecurity, globalCompliance, contextSecurity, contextCompliance);
    }

    /**
     * getName is the key used to group queries; classified is invoked on the runner thread once
     * the batch containing that name has finished.
     */
    public interface ClassificationManagerQuery {
        ServerNameDecoder getName();
        boolean isGlobalScope();
        /**
         * The same HostClassification instance is reused for every query in a batch, so an
         * implementation must take what it needs before returning.
         */
        void classified(HostClassification hostClassification);
    }

    void addClassificationQuery(ClassificationManagerQuery query) {
        classificationQueryHandler.add(query);
    }

    /**
     * Batches pending host-name queries for the server: queryNames holds names still to send, and
     * queriesByName holds every waiting query per name until its batch ends.
     */
    private static final class ClassificationQueryHandler {
        private final LinkedList<ServerNameDecoder> queryNames = new LinkedList<>();
        private final HashMap<ServerNameDecoder, ArrayList<ClassificationManagerQuery>> queriesByName = new HashMap<>();
        private final SiteQueryWriter siteQueryWriter = new SiteQueryWriter();
        private final SiteUpdateParser siteUpdateParser = new SiteUpdateParser();
        private final ClassificationQueryHandlerRunner runner = new ClassificationQueryHandlerRunner();
        private final ClassificationManager manager;

        ClassificationQueryHandler(ClassificationManager manager) {
            this.manager = manager;
        }

        /**
         * Null queries are ignored. Only the first query for a name queues the name and schedules
         * the runner.
         */
        void add(ClassificationManagerQuery query) {
            if (query == null) {
                return;
            }
            ServerNameDecoder name = query.getName();

            boolean needProcessQueries;
            synchronized (queriesByName) {
                ArrayList<ClassificationManagerQuery> list = queriesByName.get(name);
                // A name already waiting, or already in a batch in flight, just gains another
                // listener; it is answered when that batch ends, without a second server request.
                if (list != null) {
                    list.add(query);
                    needProcessQueries = false;
                } else {
                    list = new ArrayList<>(5);
                    list.add(query);
                    queriesByName.put(name, list);
                    queryNames.add(name);
                    needProcessQueries = true;
                }
            }
            if (needProcessQueries) {
                Async.getInstance().add(runner, true);
            }
        }

        private final class ClassificationQueryHandlerRunner implements Runnable {
            @Override
            public void run() {
                runQueries();
            }
        }

        /**
         * Takes at most 32 names per run; the rest stay in queryNames for a later run.
         */
        public void runQueries() {
            final int maxConnections = 32;
            OutputStream os = null;
            InputStream is = null;
            HttpsURLConnection conn = null;

            ServerNameDecoder[] names;

            synchronized (queriesByName) {
                int n = queryNames.size();
                if (n == 0) {
                    return;
                }
                int nQuery = n <= maxConnections ? n : maxConnections;
                names = new ServerNameDecoder[nQuery];
                for (int i = 0; i < nQuery; ++i) {
                    names[i] = queryNames.removeFirst();
                }
            }
            try {
                {
                    // The body is built in memory first so its exact size can be given to
                    // setFixedLengthStreamingMode.
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    synchronized (siteQueryWriter) {
                        siteQueryWriter.open(bao);
                        // Query with the categories enforced in the current network context.
                        synchronized (manager.nameCache) {
                            // The query carries the categories enforced in the current context,
                            // read under nameCache so they come from a single consistent state.
                            siteQueryWriter.add(manager.configurationManager.getAccountId(), manager.currentContextEnforcedSecurityCategories, manager.currentContextEnforcedComplianceCategories, true, names, names.length);
                        }
                        siteQueryWriter.close();
                    }
                    conn = ZalnetraWebServices.siteQueryPutConnection();
                    conn.setSSLSocketFactory(manager.osSupport.getSSLSocketFactory());
                    // Connect and read timeouts are 5000 ms each.
                    conn.setFixedLengthStreamingMode(bao.size());       conn.setConnectTimeout(5000);       conn.setReadTimeout(5000);
                    conn.connect();
                    os = conn.getOutputStream();
                    os.write(bao.toByteArray());
                    os.flush();  os.close();
                }

                is = conn.getInputStream();
                int responseCode = conn.getResponseCode();
                String responseMessage = conn.getResponseMessage();
                // Any non-200 status becomes an IOException, so it takes the same failure path as
                // network errors.
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("Failed to get (" + responseCode + "): " + responseMessage);
                }
                // The parser is shared, so reading the response and handing its classifications to
                // the cache happen under one lock.
                synchronized (siteUpdateParser) {
                    siteUpdateParser.read(is);
                    manager.addServerNameClassification(siteUpdateParser.getTime(), siteUpdateParser.getServerNameClassifications());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "DNS doQuery/catch: " + e.getMessage());
                long now = System.currentTimeMillis();
                // Every name in the batch gets a zero-category entry that expires a minute from
                // now, so lookups in that minute hit the cache and read no server categories.
                long expiration = now + MINUTE;  // cache failed lookups for a minute
                ArrayList<ServerNameClassification> result = new ArrayList<ServerNameClassification>();
                for (int i = 0; i < names.length; ++i) {
                    ServerNameDecoder name = names[i];
                    result.add(new ServerNameClassification(name.copyName(), 0, expiration, 0, 0));
                }
                manager.addServerNameClassification(now, result);
            } finally {
                // Runs on success and on failure, so the connection and its streams are always
                // released.
                ZalnetraWebServices.finish(conn, os, is);

                // Waiting queries are detached under the lock and answered outside it, so
                // callbacks never run while add() is blocked.
                ArrayList<ClassificationManagerQuery> names2 = new ArrayList<ClassificationManagerQuery>();
                synchronized(queriesByName) {
                    for (int i = 0; i < names.length; ++i) {
                        ServerNameDecoder name = names[i];
                        ArrayList<ClassificationManagerQuery> o = queriesByName.remove(name);
                        if (o != null) names2.addAll(o);
                    }
                }
                // Names missing from the server reply are still answered, from the configuration
                // and whatever the cache holds.
                HostClassification hrc = new HostClassification();
                for (ClassificationManagerQuery query : names2) {
                    ServerNameDecoder name = query.getName();
                    manager.getHostNameClassification(name, query.isGlobalScope(), hrc);
                    query.classified(hrc);
                }
            }
        }
    }
}

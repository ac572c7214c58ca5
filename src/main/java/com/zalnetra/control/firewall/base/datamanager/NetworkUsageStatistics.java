/*
 * Keeps network usage events in an in-memory queue, saves them to a tagged binary file under a
 * "bdu" directory, replays them into network contexts and uploads them to a server. add queues an
 * event and, when asked or when needFlushing finds enough buffered, runs write and then send,
 * directly or through Async. write merges the queued events, newest first, with the surviving
 * records of the old file into a tmp file and renames it over the data file. send streams file
 * records newer than the last sent-from marker and, on HTTP 200, queues a new marker. load feeds
 * the queue and then the file into five contexts, and upgrade converts an older usage file into
 * the new format once.
 */
package com.zalnetra.control.firewall.base.datamanager;

import android.text.TextUtils;
import android.util.Log;

import com.zalnetra.control.firewall.common.PeriodId;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser.AbstractNetworkUsageEvent;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser.BasicVPNStatistics;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser.CapEvent;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser.NetworkUsageEvent;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser.SentFromEvent;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser.UncapEvent;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageWriter;
import com.zalnetra.control.firewall.data.common.policyusage.DataPolicyUsageFileReader;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Interface to the network usage statistics data files.
 */
public class NetworkUsageStatistics {
    public static final String LOG_TAG = "VPN.M.NetworkUsageStatistics";

    /**
     * Retention window in periods: write drops records from the old file whose periodId is more
     * than this many periods before the current period.
     */
    private static final int PRESERVE_TIME_IN_PERIODS = 4320;

    private final ConfigurationManager configurationManager;
    private final File usageDir;
    private final File filesDir;

    /** Object used to lock cash access to save */
    private final Object lock = new Object();
    /**
     * Events not yet saved to the data file. add appends at the tail and a successful write
     * removes exactly the snapshotted count from the head, so events added during a write survive
     * it. Guarded by lock.
     */
    private final LinkedList<AbstractNetworkUsageEvent> saves = new LinkedList<AbstractNetworkUsageEvent>();

    /** Write and send happen in parallel except that there can be only one simultaneous write and one send. */
    private final Object writeLock = new Object();
    /**
     * Serializes send so only one upload runs at a time; it is independent of writeLock, so a
     * write and a send can overlap.
     */
    private final Object sendLock = new Object();

    public NetworkUsageStatistics(ConfigurationManager configurationManager, File filesDir) {
        this.filesDir = filesDir;
        this.configurationManager = configurationManager;

        usageDir = new File(filesDir, "bdu");
        // The result of mkdir is not checked; if the directory already exists the call does
        // nothing.
        usageDir.mkdir();
    }

    private File getBasicUsageDataFile() {
        return new File(usageDir, "vpn_usage");
    }

    private File getBasicUsageTmpDataFile() {
        return new File(usageDir, "vpn_usage.tmp");
    }

    /**
     * A null event is not queued but still triggers the flush check, so add(null, true) forces a
     * write and a send of what is already buffered. With sendNow the write runs on the caller's
     * thread before the send is queued, so the upload reads a file that already holds the queued
     * events.
     */
    public void add(AbstractNetworkUsageEvent event, boolean sendNow) {
        boolean needFlushing;
        synchronized (lock) {
            if (event != null) {
                saves.add(event);
            }
            // Evaluated while still holding lock, because needFlushing walks saves and needs a
            // stable list.
            needFlushing = needFlushing();
        }

        if (sendNow) {
            Log.i(LOG_TAG, "add() -> run... writing");
            write();
            Async.getInstance().add(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "add() -> run... sending");
                    send();
                }
            }, false);
        } else if (needFlushing) {
            // The write and the send run in one runnable so the send starts only after this write
            // has finished.
            Async.getInstance().add(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "add() -> run... writing");
                    write();
                    Log.i(LOG_TAG, "add() -> run... sending");
                    send();
                }
            }, false);
        } else {
            Log.i(LOG_TAG, "add() !dirty");
        }
    }

    /**
     * Decides from the queue alone whether a flush is due: any CapEvent forces it at once;
     * otherwise the BasicVPNStatistics must exceed 1,000,000 summed bytes or span 8 or more
     * periods. Example: periods 100 and 108 give 108 - 100 = 8, so it flushes; events of 600,000
     * and 500,000 bytes give 1,100,000, so it flushes too. Must be called with lock held.
     */
    private boolean needFlushing() {
        if (saves.isEmpty()) {
            return false;
        }

        long points = 0;
        int minPeriodId = Integer.MAX_VALUE, maxPeriodId = Integer.MIN_VALUE;
        int statisticsCount = 0;
        for (AbstractNetworkUsageEvent event : saves) {
            if (event instanceof BasicVPNStatistics) {
                BasicVPNStatistics statistics = (BasicVPNStatistics) event;
                statisticsCount++;
                // Tethered bytes count toward the threshold along with ordinary sent and received
                // bytes.
                points += statistics.txBytes + statistics.rxBytes + statistics.txTetheringBytes + statistics.rxTetheringBytes;
                if (statistics.periodId < minPeriodId) {
                    minPeriodId = statistics.periodId;
                }
                if (statistics.periodId > maxPeriodId) {
                    maxPeriodId = statistics.periodId;
                }
            } else if (event instanceof CapEvent) {
                return true;
            } else if (event instanceof UncapEvent) {
                // uncap events alone do not force a flush
            }
        }

        // With no statistics, minPeriodId and maxPeriodId keep their sentinel values, so the
        // spread test is skipped to avoid an overflowing subtraction.
        if (statisticsCount > 0) {
            if (points > 1000000) {
                return true;
            }

            // if the saved statistics spread over too many periods
            if (maxPeriodId - minPeriodId >= 8) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replays all known usage into the five contexts and returns the first non-empty mobile
     * network identifier it meets, or null if none. Queued events are read newest first, then the
     * data file from its start, so the identifier comes from the newest queued event if any has
     * one. The whole method runs under lock, so a concurrent write's rename cannot make a record
     * appear both in the queue and in the file.
     */
    public String load(NetworkContext defaultContext, NetworkContext wifiContext, NetworkContext domesticContext, NetworkContext roaming1Context, NetworkContext roaming2Context) {
        synchronized (lock) {
            // Every context is bracketed by loadingStart and loadingEnd; the end calls run even
            // when reading the file fails.
            defaultContext.loadingStart();
            wifiContext.loadingStart();
            domesticContext.loadingStart();
            roaming1Context.loadingStart();
            roaming2Context.loadingStart();

            String mobileNetworkIdentifier = null;
            // Walks the queue from its tail, so the most recently added events are fed first.
            for (int i = saves.size() - 1; i >= 0; i--) {
                AbstractNetworkUsageEvent event = saves.get(i);
                if (event instanceof BasicVPNStatistics) {
                    BasicVPNStatistics statistics = (BasicVPNStatistics) event;

                    NetworkContext networkContext;
                    // Network type 0 goes to wifiContext. Otherwise the identifier is tried against
                    // domesticContext, roaming1Context and roaming2Context in that order, and anything unmatched
                    // goes to defaultContext. Cap events below are routed the same way.
                    if (statistics.networkType == 0) {
                        networkContext = wifiContext;
                    } else if (domesticContext.isInContext(statistics.mobileNetworkIdentifier)) {
                        networkContext = domesticContext;
                    } else if (roaming1Context.isInContext(statistics.mobileNetworkIdentifier)) {
                        networkContext = roaming1Context;
                    } else if (roaming2Context.isInContext(statistics.mobileNetworkIdentifier)) {
                        networkContext = roaming2Context;
                    } else {
                        networkContext = defaultContext;
                    }

                    // Queued statistics add their four byte counts as usage with no breached
                    // limit, matching how file records are loaded below.
                    long txPoints = statistics.txBytes + statistics.rxBytes + statistics.txTetheringBytes + statistics.rxTetheringBytes;
                    networkContext.loading(statistics.periodId, txPoints, 0l);
                    if (TextUtils.isEmpty(mobileNetworkIdentifier)) {
                        mobileNetworkIdentifier = statistics.mobileNetworkIdentifier;
                    }
                } else if (event instanceof CapEvent) {
                    CapEvent capEvent = (CapEvent) event;

                    NetworkContext networkContext;
                    if (capEvent.networkType == 0) {
                        networkContext = wifiContext;
                    } else if (domesticContext.isInContext(capEvent.mobileNetworkIdentifier)) {
                        networkContext = domesticContext;
                    } else if (roaming1Context.isInContext(capEvent.mobileNetworkIdentifier)) {
                        networkContext = roaming1Context;
                    } else if (roaming2Context.isInContext(capEvent.mobileNetworkIdentifier)) {
                        networkContext = roaming2Context;
                    } else {
                        networkContext = defaultContext;
                    }

                    // Cap events carry no usage bytes; only the breached limit is passed.
                    networkContext.loading(capEvent.periodId, 0l, capEvent.breachedLimit);
                    if (TextUtils.isEmpty(mobileNetworkIdentifier)) {
                        mobileNetworkIdentifier = capEvent.mobileNetworkIdentifier;
                    }
                }

            }

            // A missing file makes FileInputStream throw an IOException, which is logged; the
            // queued events already loaded stay in the contexts.
            File dataFile = getBasicUsageDataFile();

            Log.i(LOG_TAG, "load from " + dataFile + " -> " + dataFile.length() + " bytes");
            BasicNetworkUsageParser parser = new BasicNetworkUsageParser();
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(dataFile);
                parser.read(stream);
                while (parser.hasNext()) {
                    parser.next();

                    // VPN statistics
                    if (parser.tagId == BasicNetworkUsageParser.TAG_USAGERECORD) {
                        NetworkContext networkContext;
                        // Context ids in the file map 1 to wifiContext, 2 to domesticContext, 3 to roaming1Context, 4
                        // to roaming2Context and anything else to defaultContext.
                        if (parser.contextId == 1) {
                            networkContext = wifiContext;
                        } else if (parser.contextId == 2) {
                            networkContext = domesticContext;
                        } else if (parser.contextId == 3) {
                            networkContext = roaming1Context;
                        } else if (parser.contextId == 4) {
                            networkContext = roaming2Context;
                        } else {
                            networkContext = defaultContext;
                        }

                        // Records from the file follow the same byte sum as queued statistics. Of
                        // the file records, only these can supply the identifier; cap and legacy
                        // records do not.
                        long txPoints = parser.txBytes + parser.rxBytes + parser.txTetheringBytes + parser.rxTetheringBytes;
                        networkContext.loading(parser.periodId, txPoints, 0l);
                        if (TextUtils.isEmpty(mobileNetworkIdentifier)) {
                            mobileNetworkIdentifier = parser.mobileNetworkIdentifier;
                        }
                    } else if (parser.tagId == BasicNetworkUsageParser.TAG_NEWCAP || parser.tagId == BasicNetworkUsageParser.TAG_LEGACYCAP) {
                        // cap events
                        NetworkContext networkContext;
                        if (parser.contextId == 1) {
                            networkContext = wifiContext;
                        } else if (parser.contextId == 2) {
                            networkContext = domesticContext;
                        } else if (parser.contextId == 3) {
                            networkContext = roaming1Context;
                        } else if (parser.contextId == 4) {
                            networkContext = roaming2Context;
                        } else {
                            networkContext = defaultContext;
                        }

                        networkContext.loading(parser.periodId, 0l, parser.breachedLimit);
                    } else if (parser.tagId == BasicNetworkUsageParser.TAG_LEGACYUSAGERECORD) {
                        // legacy VPN statistics
                        NetworkContext networkContext;
                        // Legacy records only distinguish contexts 1 and 2; every other id,
                        // including 0, goes to defaultContext.
                        if (parser.contextId == 1) {
                            networkContext = wifiContext;
                        } else if (parser.contextId == 2) {
                            networkContext = domesticContext;
                        } else {
                            networkContext = defaultContext;
                        }

                        // Legacy records store one total instead of separate counts.
                        long txPoints = parser.totalUsage;
                        networkContext.loading(parser.periodId, txPoints, 0l);
                    }

                }
            } catch (IOException e) {
                // A read error stops the loop but keeps every record already fed to the contexts.
                Log.e(LOG_TAG, "load failed: " + e.getMessage(), e);
            } catch (InvalidTaggedBinaryFileException e) {
                Log.e(LOG_TAG, "load failed: " + e.getMessage(), e);
            } finally {
                close(stream);
            }

            defaultContext.loadingEnd();
            wifiContext.loadingEnd();
            domesticContext.loadingEnd();
            roaming1Context.loadingEnd();
            roaming2Context.loadingEnd();

            return mobileNetworkIdentifier;
        }
    }

    /**
     * Rebuilds the data file from the queued events followed by the old file's records, writing
     * first to a tmp file and renaming it over the data file. The queue is only snapshotted under
     * lock, so add and load are not blocked while the file is written; lock is taken again only
     * around the rename and the removal of saved events.
     */
    private void write() {
        // use to make sure that this method will never be called two times simultaneously because it is using TMP file
        synchronized (writeLock) {
            File tmpDataFile = getBasicUsageTmpDataFile();
            // Clears any tmp file left by an earlier interrupted write before it is reopened for
            // writing.
            tmpDataFile.delete();
            File dataFile = getBasicUsageDataFile();

            // cash access
            AbstractNetworkUsageEvent[] tmp;
            int length;
            // Snapshot of the queue; length records how many head entries this write is
            // responsible for removing.
            synchronized (lock) {
                length = saves.size();
                tmp = new AbstractNetworkUsageEvent[length];
                saves.toArray(tmp);
            }

            Log.i(LOG_TAG, "write to " + tmpDataFile + " - todo=" + length);
            // With an empty queue neither file is touched.
            if (length != 0) {
                // Example: if the current period is 10000, the cutoff is 5680, so an old record
                // with period 5679 is dropped while 5680 is kept. The cutoff applies only to
                // records copied from the old file, not to queued events.
                int cutOffPeriodId = PeriodId.getPeriodId(System.currentTimeMillis()) - PRESERVE_TIME_IN_PERIODS;

                BasicNetworkUsageWriter writer = new BasicNetworkUsageWriter();

                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(tmpDataFile);
                    writer.open(stream);

                    boolean writtenLastSentFrom = false;
                    // last statistics event goes first
                    for (int i = length - 1; i >= 0; i--) {
                        AbstractNetworkUsageEvent event = tmp[i];
                        // Events that are neither SentFromEvent nor NetworkUsageEvent are skipped
                        // here but still removed from the queue once the rename succeeds.
                        if (event instanceof SentFromEvent) {
                            // Only the most recent sent-from marker is kept. A queued one is newer
                            // than any in the file, so once one is written here the file's marker
                            // at case TAG_SENTFROM is dropped.
                            if (!writtenLastSentFrom) {
                                writer.add(event);
                                writtenLastSentFrom = true;
                            }
                        } else if (event instanceof NetworkUsageEvent) {
                            writer.add(event);
                        }
                    }

                    if (dataFile.exists()) {
                        FileInputStream inputStream = new FileInputStream(dataFile);
                        try {
                            Log.i(LOG_TAG, "write to " + tmpDataFile + " - appending old (" + dataFile.length() + " bytes)");
                            BasicNetworkUsageParser parser = new BasicNetworkUsageParser();
                            parser.read(inputStream);
                            while (parser.hasNext()) {
                                parser.next();

                                // Each record kind is copied through its matching writer method;
                                // tags not listed are not carried over.
                                switch (parser.tagId) {
                                    case BasicNetworkUsageParser.TAG_NEWCAP: // cap event
                                        if (parser.periodId >= cutOffPeriodId) {
                                            writer.addCapEvent(parser.periodId, parser.contextId, parser.uid, parser.deviceWallTime, parser.networkType, parser.mobileNetworkIdentifier, parser.breachedLimit, parser.hardCap);
                                        }
                                        break;

                                    case BasicNetworkUsageParser.TAG_LEGACYCAP: // cap event without uid
                                        if (parser.periodId >= cutOffPeriodId) {
                                            // A TAG_LEGACYCAP record is written back through addCapEvent
                                            // with uid 0.
                                            writer.addCapEvent(parser.periodId, parser.contextId, 0L, parser.deviceWallTime, parser.networkType, parser.mobileNetworkIdentifier, parser.breachedLimit, parser.hardCap);
                                        }
                                        break;

                                    case BasicNetworkUsageParser.TAG_UNCAP: // uncap event
                                        if (parser.periodId >= cutOffPeriodId) {
                                            writer.addUncapEvent(parser.periodId, parser.contextId, parser.uid, parser.deviceWallTime, parser.networkType, parser.mobileNetworkIdentifier);
                                        }
                                        break;

                                    case BasicNetworkUsageParser.TAG_USAGERECORD: // VPN statistics
                                        if (parser.periodId >= cutOffPeriodId) {
                                            writer.addVPNStatistics(parser.periodId, parser.contextId, parser.uid, parser.deviceWallTime, parser.networkType, parser.mobileNetworkIdentifier, parser.txBytes, parser.rxBytes, parser.txTetheringBytes, parser.rxTetheringBytes, parser.hasCapStatus, parser.capStatus, parser.serverChecks, parser.securityBlocks, parser.c2Blocks);
                                        }
                                        break;

                                    case BasicNetworkUsageParser.TAG_LEGACYUSAGERECORD: // legacy VPN statistics
                                        if (parser.periodId >= cutOffPeriodId) {
                                            writer.addLegacyVPNStatistics(parser.periodId, parser.contextId, parser.totalUsage);
                                        }
                                        break;

                                    case BasicNetworkUsageParser.TAG_SENTFROM: // sent-from marker
                                        // Kept only when no queued marker was written above, so
                                        // the file holds at most one marker.
                                        if (!writtenLastSentFrom) {
                                            writer.addSentFromEvent(parser.periodId, parser.uid);
                                            writtenLastSentFrom = true;
                                        }
                                        break;
                                }
                            }

                            Log.i(LOG_TAG, "write to " + tmpDataFile + " done appending old");
                        } catch (InvalidTaggedBinaryFileException e) {
                            Log.e(LOG_TAG, "write to " + tmpDataFile + ": " + e.getMessage(), e);
                        } finally {
                            close(inputStream);
                        }
                    }
                    // The writer is closed before the rename so the tmp file is complete when it
                    // replaces the data file.
                    writer.close();

                    // cash access only while renaming tmp file to the save file
                    synchronized (lock) {
                        // If the rename fails, the queue is left as it was, so the same events are
                        // written again on the next write.
                        boolean renamed = tmpDataFile.renameTo(dataFile);
                        Log.i(LOG_TAG, "write to " + dataFile + " done -> " + dataFile.length() + " bytes");
                        if (renamed) {
                            // Removes only the snapshotted entries from the head; events appended
                            // by add during this write stay queued.
                            for (int i = 0; i < length; i++) {
                                saves.removeFirst();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure leaves the queue unchanged, so the events remain for a later
                    // write.
                    Log.e(LOG_TAG, "write to " + tmpDataFile + ": " + e.getMessage(), e);
                } finally {
                    // After a successful rename the tmp file no longer exists, so this delete only
                    // matters on failure.
                    tmpDataFile.delete();
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
        }
    }

    /**
     * Should always be run from async thread.
     */
    private void send() {
        // Without a user key nothing is sent and no marker is recorded.
        final String accountKey = configurationManager.getUserKey();
        if (accountKey == null) {
            return;
        }

        synchronized (sendLock) {
            File dataFile = getBasicUsageDataFile();

            BasicNetworkUsageWriter writer = new BasicNetworkUsageWriter();
            HttpsURLConnection connection = null;
            OutputStream stream = null;
            try {
                connection = ZalnetraWebServices.androidSummaryDataPutConnection(accountKey);
                // A chunk length of 0 makes HttpURLConnection use its default chunk size, so the
                // body is streamed without knowing its length beforehand.
                connection.setChunkedStreamingMode(0);

                connection.connect();
                stream = connection.getOutputStream();
                writer.open(stream);

                // nextSentFrom records the first summary record in the file, which is the newest
                // because write puts the newest records first; lastSentFrom holds the marker from
                // the previous successful send and marks where this upload stops.
                boolean hasNextSentFrom = false;
                long nextSentFromUID = 0;
                int nextSentFromPeriodId = 0;
                boolean writtenLastSentFrom = false;
                long lastSentFromUID = 0;
                int lastSentFromPeriodId = 0;
                if (dataFile.exists()) {
                    FileInputStream inputStream = new FileInputStream(dataFile);
                    try {
                        Log.i(LOG_TAG, "write to server - appending old (" + dataFile.length() + " bytes)");
                        BasicNetworkUsageParser parser = new BasicNetworkUsageParser();
                        parser.read(inputStream);
                        while (parser.hasNext()) {
                            parser.next();

                            // sent-from marker
                            if (parser.tagId == BasicNetworkUsageParser.TAG_SENTFROM) {
                                // Only the first marker in the file is used; markers are never
                                // uploaded.
                                if (!writtenLastSentFrom) {
                                    lastSentFromPeriodId = parser.periodId;
                                    lastSentFromUID = parser.uid;
                                    writtenLastSentFrom = true;
                                }
                                continue;
                            }

                            // Records that are not server summary tags are neither uploaded nor
                            // used as the next marker.
                            if (!parser.isServerSummaryTag()) {
                                continue;
                            }

                            if (!hasNextSentFrom) {
                                hasNextSentFrom = true;
                                nextSentFromPeriodId = parser.periodId;
                                nextSentFromUID = parser.uid;
                            }

                            switch (parser.tagId) {
                                case BasicNetworkUsageParser.TAG_NEWCAP: // cap event
                                    writer.addCapEvent(parser.periodId, parser.contextId, parser.uid, parser.deviceWallTime, parser.networkType, parser.mobileNetworkIdentifier, parser.breachedLimit, parser.hardCap);
                                    break;

                                case BasicNetworkUsageParser.TAG_UNCAP: // uncap event
                                    writer.addUncapEvent(parser.periodId, parser.contextId, parser.uid, parser.deviceWallTime, parser.networkType, parser.mobileNetworkIdentifier);
                                    break;

                                case BasicNetworkUsageParser.TAG_USAGERECORD: // VPN statistics
                                    writer.addVPNStatistics(parser.periodId, parser.contextId, parser.uid, parser.deviceWallTime, parser.networkType, parser.mobileNetworkIdentifier, parser.txBytes, parser.rxBytes, parser.txTetheringBytes, parser.rxTetheringBytes, parser.hasCapStatus, parser.capStatus, parser.serverChecks, parser.securityBlocks, parser.c2Blocks);
                                    break;
                            }

                            // The record matching the previous marker is written before the loop
                            // stops, so the upload covers everything newer than the last sent
                            // point plus that record. Without a marker the whole file is sent.
                            if (writtenLastSentFrom && parser.periodId == lastSentFromPeriodId && parser.uid == lastSentFromUID) {
                                break;
                            }
                        }
                    } finally {
                        close(inputStream);
                    }
                }
                // The request body must be complete and closed before getResponseCode, which waits
                // for the server's reply.
                writer.close();
                stream.flush();
                stream.close();
                stream = null;

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    Log.w(LOG_TAG, "Failed to send (" + responseCode + ")");
                } else {
                    Log.i(LOG_TAG, "Sent succesfully hasNextSentFrom=" + hasNextSentFrom + ", nextSentFromUID=" + nextSentFromUID + ", nextSentFromPeriodId=" + nextSentFromPeriodId);
                    // The new marker is queued with sendNow false, so it reaches the file at a
                    // later write and never starts another send from inside this one.
                    if (hasNextSentFrom) {
                        add(new SentFromEvent(nextSentFromUID, nextSentFromPeriodId), false);
                    }
                }
                // Reached for any response code; for an error status getInputStream may throw, in
                // which case the catch below logs it and finishes the connection.
                InputStream inputStream = connection.getInputStream();
                ZalnetraWebServices.finish(connection, null, inputStream);
            } catch (Exception e) {
                Log.e(LOG_TAG, "write to server: " + e.getMessage(), e);
                // On failure no marker is queued, so the next send uploads the same records again.
                ZalnetraWebServices.finish(connection, stream, null);
            } catch (Throwable t) {
                ZalnetraWebServices.finish(connection, stream, null);
                throw t;
            }
        }
    }

    /**
     * Converts the older per-period file into the new data file once; an existing new file means
     * the conversion already ran. With no old file it still writes an empty new file, so later
     * calls return early.
     */
    void upgrade() {
        File oldFile = new File(filesDir, "policy_usage_data");
        File newFile = getBasicUsageDataFile();

        if (newFile.exists()) {
            // already upgraded
            return;
        } else {
            newFile.delete();
        }

        Log.i(LOG_TAG, "upgrade from " + oldFile + " to " + newFile);
        FileInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // Creating the output first ensures the new file exists even when there is no old file
            // to convert.
            fileOutputStream = new FileOutputStream(newFile);

            BasicNetworkUsageWriter writer = new BasicNetworkUsageWriter();
            writer.open(fileOutputStream);

            SavedPeriodsUsage usage = new SavedPeriodsUsage();

            if (oldFile.exists()) {
                inputStream = new FileInputStream(oldFile);
                DataPolicyUsageFileReader reader = new DataPolicyUsageFileReader();
                reader.read(inputStream, usage);

                // add the most recent periods of data
                int lastPeriodId = usage.getLastPeriodId();
                for (int i = lastPeriodId - 4323; i <= lastPeriodId; i++) {
                    // Index 2 of each period is written as context 2 and index 0 as context 0.
                    long mobileUsage = usage.get(i, 2);
                    long wiFiUsage = usage.get(i, 0);
                    // Legacy records use context 2 and context 0, which load() routes to domesticContext
                    // and defaultContext.
                    writer.addLegacyVPNStatistics(i, 2, mobileUsage);
                    writer.addLegacyVPNStatistics(i, 0, wiFiUsage);
                }

                Log.i(LOG_TAG, "upgrade done to " + newFile + " -> " + newFile.length() + " bytes");
            }

            writer.close();
        } catch (IOException e) {
            // a partial new file is removed so the upgrade runs again next time
            Log.e(LOG_TAG, "upgrade failed: " + e.getMessage(), e);
            // Deleting the output here makes the next call try the conversion again.
            newFile.delete();
        } finally {
            close(inputStream);
            close(fileOutputStream);
        }
    }

    /**
     * Closes a stream if present and ignores any error, so cleanup in finally blocks never throws.
     */
    private void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}

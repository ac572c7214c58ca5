/*
 * Turns firewall events into local notifications: a user-facing pop-up through OSSupport and,
 * separately, an alert record written to its own file in notificationsDir. Site-block events pass
 * through postConditional's filters in order: a ten-second per-category window, then a five-minute
 * duplicate map, then device interactivity and a two-week per-reason-bit check. The last two mute
 * only the pop-up. The add...Notification methods skip every filter and go straight to
 * postUnconditional. The throttle arrays and the duplicate map are shared across callers, and each
 * is locked on itself; expire has to be called to prune the map.
 */
package com.zalnetra.control.firewall.base.datamanager;

import android.util.Log;

import com.zalnetra.control.firewall.base.OSSupport;
import com.zalnetra.control.firewall.common.DynamicSecurityCategories;
import com.zalnetra.control.firewall.data.status.DeviceStatusUpdateWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public final class LocalNotificationManager {
    /**
     * Milliseconds per second, used to build the five-minute duplicate lifetime in expired.
     */
    private static final long MS = 1000L;
    private static final long CATEGORY_OBSOLESCENCE = 14L * 24L * 60L * 60L * 1000L;   // 2 weeks
    /**
     * Ten-second window within which a second event of the same category is dropped by
     * hasBeenProcessedRecently.
     */
    private static final long CATEGORY_TIME_SPAN = 10000L;

    private final OSSupport osSupport;
    private final ConfigurationManager configurationManager;
    private final File notificationsDir;
    private final DeviceStatusUpdateWriter dsuWriter = new DeviceStatusUpdateWriter();

    /**
     * Last accepted time per category, indexed by LocalNotificationCategory.getId(), so every id
     * must be below 7.
     */
    private final long[] processedCategories = new long[7];
    /**
     * Each notification is both key and value, so a new event can be matched against an earlier
     * equal one and that earlier one's timestamp read back.
     */
    private final HashMap<LocalNotification, LocalNotification> recentNotifications = new HashMap<>();

    /**
     * Last time a pop-up was allowed for each bit of a security reason mask, one slot per bit of
     * the long; objectionableLastSeen does the same for objectionable reasons.
     */
    private final long[] securityLastSeen = new long[64];
    private final long[] objectionableLastSeen = new long[64];

    public LocalNotificationManager(final OSSupport osSupport, final ConfigurationManager configurationManager, final File notificationsDir) {
        this.osSupport = osSupport;
        this.configurationManager = configurationManager;
        this.notificationsDir = notificationsDir;
    }

    /**
     * A non-zero security reason always takes the first branch, so the objectionable reason only
     * matters when the security reason is 0. A security reason with QUIET_SECURITY_BLOCK set posts
     * nothing at all. It does not fall through to the other branches.
     */
    public void processSiteBlockedNotification(final String site, final long securityReason, final long objectionableReason) {
        if (securityReason != 0L) {
            if ((securityReason & DynamicSecurityCategories.QUIET_SECURITY_BLOCK) == 0L) {
                postConditional(LocalNotificationCategory.SECURITY_BLOCK, site, true, securityReason, objectionableReason);
            }
        }
        else if (objectionableReason != 0L) {
            postConditional(LocalNotificationCategory.COMPLIANCE_BLOCK, site, true, securityReason, objectionableReason);
        }
        else {
            postConditional(LocalNotificationCategory.CAP_BLOCK, site, false, securityReason, objectionableReason);
        }
    }

    public void clearNotificationCategoryBlocks() {
    }

    public void addCapReachedNotification(final long usageByte, final long capByte, final boolean hardCap) {
        // Goes straight to postUnconditional, so none of the time windows, the duplicate map or
        // the interactivity check apply.
        postUnconditional(new LocalNotification(LocalNotificationCategory.POLICY_CAP_REACHED, null,true, true));
    }

    public void addVPNStartedNotification() {
        postUnconditional(new LocalNotification(LocalNotificationCategory.VPN_STARTED, null, false, false));
    }

    public void addVPNStoppedNotification() {
        postUnconditional(new LocalNotification(LocalNotificationCategory.VPN_STOPPED, null, true, false));
    }

    public void addQuarantineNotification() {
        postUnconditional(new LocalNotification(LocalNotificationCategory.QUARANTINE, null, true, false));
    }

    public void addUnquarantineNotification() {
        postUnconditional(new LocalNotification(LocalNotificationCategory.UNQUARANTINE, null, true, false));
    }

    private void postConditional(final LocalNotificationCategory category, final String site, final boolean sendAlert, final long securityReason, final long objectionableReason) {
        final long now = System.currentTimeMillis();

        // Too soon for the same category?
        if (hasBeenProcessedRecently(category, now)) {
            return;
        }
        final LocalNotification notification;
        if (category.equals(LocalNotificationCategory.SECURITY_BLOCK)) {
            // Security and compliance blocks carry their matching reason mask; the last branch is
            // reached with both reasons at 0.
            notification = new LocalNotification(category, now, site, !configurationManager.getConfigurationFlags().getQuietMode(), sendAlert, securityReason);
        }
        else if (category.equals(LocalNotificationCategory.COMPLIANCE_BLOCK)) {
            notification = new LocalNotification(category, now, site, !configurationManager.getConfigurationFlags().getQuietMode(), sendAlert, objectionableReason);
        }
        else {
            notification = new LocalNotification(category, now, site, !configurationManager.getConfigurationFlags().getQuietMode(), sendAlert);
        }
        // Shared with expire, which iterates over and removes from the same map.
        synchronized (recentNotifications) {
            final LocalNotification existingNotification = recentNotifications.get(notification);
            // An equal notification less than five minutes old suppresses this one entirely; a
            // stale or future-dated one is replaced by the put below.
            if ((existingNotification != null) && !expired(existingNotification, notification.timestamp)) {
                return;
            }
            recentNotifications.put(notification, notification);
        }
        if (notification.sendNotification) {
            // If not interacting with user, do not bother with the Pop-up
            if (!osSupport.isDeviceInteractive()) {
                notification.sendNotification = false;
            }
        }
        if (notification.sendNotification) {
            // Checked after the interactivity test, so the per-bit timestamps only advance when
            // the device is interactive.
            if (!isCategoryAllowed(securityReason, objectionableReason, now)) {
                notification.sendNotification = false;
            }
        }
        postUnconditional(notification);
    }

    private void postUnconditional(final LocalNotification notification) {
        if (notification.sendNotification) {
            osSupport.sendNotification(notification.category, notification.site);
        }
        if (notification.createAlert) {
            boolean written = false;
            File tempFile = null;
            FileOutputStream fos = null;
            try {
                // Each alert goes to its own uniquely named temp file in notificationsDir rather
                // than being appended to a shared file.
                tempFile = File.createTempFile("zalnetra_", "ntf", notificationsDir);
                fos = new FileOutputStream(tempFile);
                Log.i("LMN", "postUnconditional: Writing alerts to " + notificationsDir);
                // dsuWriter is one instance shared by all calls, so open, addAlert and close have
                // to run as one locked sequence.
                synchronized (dsuWriter) {
                    dsuWriter.open(fos, null);
                    dsuWriter.addAlert(notification);
                    dsuWriter.close();
                    written = true;
                }
            }
            catch (Exception ex) {
                Log.w("LMN", "postUnconditional: Failed to write alert to " + notificationsDir, ex);
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (Exception ignored) {
                    }
                }
                // A file that was created but not fully written is removed, so partial alerts are
                // not left behind.
                if (!written && tempFile != null) {
                    tempFile.delete();
                }
            }
            try {
                // listFiles returns null when the directory cannot be listed; the exception that
                // follows is swallowed below and pruning is skipped.
                final File[] files = notificationsDir.listFiles();
                if (files.length > 60) {
                    // Sorted oldest first by modification time, so the loop deletes from the
                    // front; with 63 files, indices 0 to 2 go and the newest 60 remain.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(final File lhs, final File rhs) {
                            return Long.compare(lhs.lastModified(), rhs.lastModified());
                        }
                    });
                    for (int i = 0; i < (files.length - 60); i++) {
                        files[i].delete();
                    }
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Within this class only expire removes map entries; without periodic calls, keys for sites
     * never seen again stay in the map.
     */
    public void expire() {
        synchronized (recentNotifications) {
            final long now = System.currentTimeMillis();
            final Iterator<LocalNotification> it = recentNotifications.keySet().iterator();
            while (it.hasNext()) {
                final LocalNotification notification = it.next();
                if (expired(notification, now)) {
                    it.remove();
                }
            }
        }
    }

    private boolean hasBeenProcessedRecently(final LocalNotificationCategory category, final long when) {
        synchronized (processedCategories) {
            final long last = processedCategories[category.getId()];
            // The when < last test restarts the window if the clock went backwards. Example: with
            // last 100000, when 105000 is inside the window and returns true; when 110000 records
            // 110000 and returns false. On the first call last is 0, so any current time passes.
            if (when < last || when >= (last + CATEGORY_TIME_SPAN)) {
                processedCategories[category.getId()] = when;
                return false;
            }
            return true;
        }
    }

    private static boolean expired(final LocalNotification notification, final long now) {
        // A timestamp ahead of now, as after a clock change, also counts as expired, so that entry
        // stops suppressing later events.
        return (now - notification.timestamp) > (5L * 60L * MS) || notification.timestamp > now;
    }

    private boolean isCategoryAllowed(final long securityReason, final long objectionableReason, final long now) {
        // last ends as the most recent allowed time across every set bit of both masks; with both
        // masks 0 it stays 0.
        long last = 0L;
        if (securityReason != 0L) {
            for (int shift = 0; shift < 64; shift++) {
                if ((securityReason & (1L << shift)) != 0L) {
                    if (securityLastSeen[shift] > last) {
                        last = securityLastSeen[shift];
                    }
                }
            }
        }
        if (objectionableReason != 0L) {
            for (int shift = 0; shift < 64; shift++) {
                if ((objectionableReason & (1L << shift)) != 0L) {
                    if (objectionableLastSeen[shift] > last) {
                        last = objectionableLastSeen[shift];
                    }
                }
            }
        }
        Log.i("LNM", "isCategoryAllowed: last=" + last);
        // A set bit allowed within the last two weeks mutes the pop-up. Example: bits 0 and 3
        // never seen give last 0, so the pop-up is allowed and both slots become now; a repeat a
        // day later finds last one day old and is refused.
        if (last >= (now - CATEGORY_OBSOLESCENCE)) {
            return false;
        }
        else {
            if (securityReason != 0L) {
                for (int shift = 0; shift < 64; shift++) {
                    if ((securityReason & (1L << shift)) != 0L) {
                        // Only slots equal to last are moved to now; set bits holding an older
                        // timestamp keep it.
                        if (securityLastSeen[shift] == last) {
                            // The latest sighting is replaced with now
                            securityLastSeen[shift] = now;
                        }
                    }
                }
            }
            if (objectionableReason != 0L) {
                for (int shift = 0; shift < 64; shift++) {
                    if ((objectionableReason & (1L << shift)) != 0L) {
                        if (objectionableLastSeen[shift] == last) {
                            // The latest sighting is replaced with now
                            objectionableLastSeen[shift] = now;
                        }
                    }
                }
            }
            return true;
        }
    }
}

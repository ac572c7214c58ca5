/*
 * Reads locally stored notification records and turns them into display-ready alerts for the UI.
 * The single shared instance keeps the context from its first creation. Each call to update()
 * scans every file in the notifications directory, parses it with one reused
 * DeviceStatusUpdateParser, and builds a UIAlert for each LocalNotification. Title, body and
 * details come from AlertHelper, and the timestamp is rendered as a short localized date and time.
 * getAlerts() only returns the list stored by the last update(), so update() must run first.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.util.Log;

import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.firewall.AlertHelper;
import com.zalnetra.control.firewall.base.datamanager.LocalNotification;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationCategory;
import com.zalnetra.control.firewall.data.status.DeviceStatusUpdateParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A loader that reads local alerts stored as records in the local
 * notifications directory.
 */
public class AlertsLoader
{
    private static final String TAG = AlertsLoader.class.getSimpleName();

    /** Single instance */
    private static AlertsLoader INSTANCE;

    private Context context;

    /**
     * Holds the result of the last update(); it is null before any update and whenever the
     * directory is missing or empty.
     */
    private List<UIAlert> alerts;

    private AlertsLoader(Context context)
    {
        this.context = context;
    }

    /**
     * Only the context given on the first call is stored, and contexts passed on later calls are
     * ignored.
     */
    public static AlertsLoader getInstance(Context context)
    {
        if(INSTANCE == null)
        {
            INSTANCE = new AlertsLoader(context);
        }

        return INSTANCE;
    }

    public void update()
    {
        // Replaces the whole list rather than merging, so records removed from disk drop out on
        // the next update.
        alerts = getDiskAlerts();
    }

    /**
     * Scans for on disk alerts and returns those as UIAlert objects
     */
    private List<UIAlert> getDiskAlerts() {
        File dir = Directories.getNotificationsDir(context);
        Log.i(TAG, "Reading alerts from " + dir);
        if (dir.exists() && dir.isDirectory()) {
            File files[] = dir.listFiles();
            // An empty directory returns null, not an empty list; an empty list comes back only
            // when files exist but none yields notifications.
            if (files.length == 0) {
                return null;
            }
            // One parser is reused for all files, and read(in) must run before
            // getLocalNotifications() returns that file's entries.
            DeviceStatusUpdateParser parser = new DeviceStatusUpdateParser();
            List<UIAlert> uniqueAlerts = new ArrayList<>();

            // Uses the default locale's SHORT style, and each timestamp is passed to new
            // Date(long), so it is read as epoch milliseconds.
            DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

            for (File f : files) {
                Log.i(TAG, "Reading alerts from " + f);
                int nalerts = 0;
                InputStream in = null;
                try {
                    in = new FileInputStream(f);
                    parser.read(in);
                    ArrayList<LocalNotification> notifications = parser.getLocalNotifications();
                    if (notifications != null && notifications.size() > 0) {
                        for (LocalNotification ln : notifications) {
                            // The source File is kept in the alert so a caller can tell which
                            // record it came from.
                            UIAlert ui = new UIAlert(f, ln.getTimestamp(), ln.getCategory(),
                                    AlertHelper.getTitle(context, ln.getCategory()),
                                    df.format(new Date(ln.getTimestamp())),
                                    AlertHelper.getBody(context, ln.getCategory(), ln.getSite()),
                                    AlertHelper.getDetails(context, ln.getCategory(), ln.getSite()), ln.getExtraLong());
                            // Alerts are appended in the order listDirectory returns files and
                            // then notification order, with no sorting.
                            uniqueAlerts.add(ui);
                            nalerts++;
                        }
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to read from " + f + ": " + ex.getMessage(), ex);
                    // Only an IOException deletes the record file; any other exception is logged
                    // and the file stays for the next scan.
                    f.delete();
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to read from " + f + ": " + ex.getMessage(), ex);
                } finally {
                    // The stream is closed whether parsing succeeded or not, and a failure while
                    // closing is ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ioex) {
                            /* NOP */
                        }
                    }
                }
                Log.i(TAG, "Read " + nalerts + " alerts from " + f);
            }
            Log.i(TAG, "Read " + uniqueAlerts.size() + " alerts...");
            return uniqueAlerts;
        }
        return null;
    }

    public List<UIAlert> getAlerts()
    {
        // Returns the stored list reference itself, not a copy.
        return alerts;
    }

    /**
     * This is a container that combines file system record
     * and human readable notification in a single UI object
     */
    protected final static class UIAlert {
        /**
         * The fields are package-visible and final, so adapters in this package read them
         * directly.
         */
        final File f;
        final long timestamp;
        final LocalNotificationCategory category;
        final String title;
        final String dateTime;
        final String body;
        final String details;
        final long extraLong;

        UIAlert(File f,
                long timestamp,
                LocalNotificationCategory category,
                String title,
                String dateTime,
                String body,
                String details,
                long extraLong) {
            this.f = f;
            this.timestamp = timestamp;
            this.category = category;
            this.title = title;
            this.dateTime = dateTime;
            this.body = body;
            this.details = details;
            this.extraLong = extraLong;
        }
    }

}

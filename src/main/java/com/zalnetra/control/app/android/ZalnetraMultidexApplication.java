/*
 * Application subclass that registers itself as a process-wide singleton and, on startup, deletes
 * a default.realm file from the app's files directory; it also holds shared date and number format
 * patterns.
 */
package com.zalnetra.control.app.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;

public class ZalnetraMultidexApplication extends Application {

    private final static String LOG_TAG = ZalnetraMultidexApplication.class.getSimpleName();

    public static final String dayStringFormat = "yyyy-MM-dd";

    public static final String monthStringFormat = "yyyy-MM";

    public static final String segmentStringFormat = "yyyy-MM-dd HH:mm";
    public static final String usageDisplayStringFormatNoDecimal = "%.0f";
    public static final String usageDisplayStringFormatOneDecimal = "%.1f";
    private static ZalnetraMultidexApplication zalnetraApplication;

    public static ZalnetraMultidexApplication getInstance() {
        return zalnetraApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else so getInstance returns this object; getInstance returns null
        // until onCreate has run.
        zalnetraApplication = this;

        final Context context = super.getApplicationContext();
        final File filesDir = context.getFilesDir();
        if (filesDir.exists()) {
            final File defaultRealm = new File(filesDir, "default.realm");
            // delete returns false when the file is absent, which is ignored, so a first launch
            // needs no special case.
            defaultRealm.delete();
        }
    }

    /**
     * File.listFiles returns null when the path is not a directory or cannot be read, so that case
     * returns quietly like a null argument.
     */
    private void listFiles(File filesDir) {
        if (filesDir == null) {
            return;
        }
        final File[] files = filesDir.listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            Log.i(LOG_TAG, "CDfile : " + file);
        }
    }
}

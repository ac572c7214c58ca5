/*
 * Builds File paths for the config and notifications folders under the app's files directory,
 * without creating either folder.
 */
package com.zalnetra.control.app.android.config;

import android.content.Context;

import java.io.File;

public class Directories {
    public static File getConfigurationDir(final Context context) {
        return new File(context.getFilesDir(), "config");
    }

    public static File getNotificationsDir(final Context context) {
        return new File(context.getFilesDir(), "notifications");
    }
}

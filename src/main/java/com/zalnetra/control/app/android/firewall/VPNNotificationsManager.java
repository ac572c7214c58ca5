/*
 * Sets up the app's VPN notification channels and posts notifications that open the dashboard. On
 * Android O and later, createNotificationChannel deletes and recreates two channels with the same
 * name and description: the active one at default importance and the other at low importance. Both
 * are silent, show no badge and are hidden on the lock screen. send posts on the low-importance
 * channel under a fixed id.
 */
package com.zalnetra.control.app.android.firewall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.ui.DashboardActivity;

public final class VPNNotificationsManager {

    public static final String ZALNETRA_VPN_NOTIFICATIONS_CHANNEL_ID = "zalnetra_vpn_notification_channel";
    public static final String ZALNETRA_VPN_ACTIVE_NOTIFICATIONS_CHANNEL_ID = "zalnetra_vpn_active_notification_channel";

    private static final long[] NO_VIBRATE = new long[0];

    private final Context context;
    /**
     * Never changed, so each send replaces the notification posted earlier by any instance of this
     * class.
     */
    private int id = 257;

    public VPNNotificationsManager(Context context) {
        this.context = context;
    }

    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            try {
                // Deleting first makes the new settings take effect, since creating an existing
                // channel again keeps its importance and most other settings. A SecurityException
                // from the delete is ignored.
                notificationManager.deleteNotificationChannel(ZALNETRA_VPN_NOTIFICATIONS_CHANNEL_ID);
            }
            catch (SecurityException e) {
            }
            NotificationChannel channel = new NotificationChannel(ZALNETRA_VPN_NOTIFICATIONS_CHANNEL_ID,
                    context.getString(R.string.vpn_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.vpn_notification_channel_description));
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setBypassDnd(false);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            try {
                notificationManager.deleteNotificationChannel(ZALNETRA_VPN_ACTIVE_NOTIFICATIONS_CHANNEL_ID);
            }
            catch (SecurityException e) {
            }
            channel = new NotificationChannel(ZALNETRA_VPN_ACTIVE_NOTIFICATIONS_CHANNEL_ID,
                    context.getString(R.string.vpn_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.vpn_notification_channel_description));
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setBypassDnd(false);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void send(String title, String text, int index) {
        Intent intent = new Intent(context, DashboardActivity.class);
        // The tab index is stored under this exact key string, trailing semicolon included.
        intent.putExtra("com.zalnetra.control.app.android.ui.DashboardActivity.extra.INITIAL_TAB_INDEX;", index);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the dashboard's declared parent activities as a back stack beneath it.
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with those of the latest send.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, VPNNotificationsManager.ZALNETRA_VPN_NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.alerts_white_icon)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setDefaults(0)
                .setAutoCancel(true);
        // Null or empty text leaves the notification with a title only.
        if ((text != null) && (text.length() > 0)) {
            builder.setContentText(text);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        }
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}

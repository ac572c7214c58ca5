/*
 * Checks that changing adb_enabled while the VPN service runs posts a notification on the VPN
 * channel. Its title and text must report the new state. The helper writes the setting, announces
 * the change on its Global URI, idles the host, then reads the notification back.
 */
package com.zalnetra.control.app.android.firewall;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.zalnetra.control.app.android.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsChangedContentObserverTest {

    @Test
    public void changedUsbDebuggingPostsTheSecurityNotification() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // The running VPN registers the observers.
        ServiceController<ControlVpnService> vpn = Robolectric.buildService(ControlVpnService.class).create();

        // Each call returns the text of the last VPN-channel notification, so the second assertion
        // sees the off text only if a new notification followed the second change.
        assertEquals("USB Debugging is now on.", change(resolver, "1"));
        assertEquals("USB Debugging is now off.", change(resolver, "0"));
        vpn.destroy();
    }

    /**
     * Sets adb_enabled as the system does and returns the text of the notification that follows.
     */
    private static String change(ContentResolver resolver, String value) {
        Settings.Global.putString(resolver, Settings.Global.ADB_ENABLED, value);
        // A device also answers a Secure read of this Global key; Robolectric keeps them apart.
        Settings.Secure.putString(resolver, Settings.Global.ADB_ENABLED, value);
        // Observers registered on the Global adb_enabled URI learn of the change through this
        // call.
        resolver.notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null);
        // The host is idled before notifications are read, so work queued by the change has a
        // chance to post.
        AppHost.idle();
        Notification notification = null;
        // If several notifications are on the VPN channel, the loop keeps the last one listed.
        for (Notification posted : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (VPNNotificationsManager.ZALNETRA_VPN_NOTIFICATIONS_CHANNEL_ID.equals(posted.getChannelId())) {
                notification = posted;
            }
        }
        assertEquals("USB Debugging changed", shadowOf(notification).getContentTitle());
        return shadowOf(notification).getContentText().toString();
    }
}

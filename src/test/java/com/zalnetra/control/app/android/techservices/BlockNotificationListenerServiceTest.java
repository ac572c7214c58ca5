/*
 * Checks that BlockNotificationListenerService snoozes a notification on the "VPN" channel and one
 * whose ticker announces a running VPN, and leaves an ordinary notification alone. The system
 * notification service is replaced by a dynamic proxy. The proxy records each
 * snoozeNotificationUntilFromListener call as its key and duration and returns null for every
 * call. The listener is created and bound through Robolectric, then handed three posted
 * notifications in turn.
 */
package com.zalnetra.control.app.android.techservices;

import android.app.INotificationManager;
import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BlockNotificationListenerServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void vpnAndAcmeNotificationsAreSnoozedForTenYears() {
        // The system's notification manager, as far as a listener reaches it: it records snoozes.
        final List<String> snoozed = new ArrayList<>();
        ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager.class,
                (INotificationManager) Proxy.newProxyInstance(INotificationManager.class.getClassLoader(),
                        new Class<?>[] { INotificationManager.class }, (proxy, method, args) -> {
                            // args[1] is the notification key and args[2] the snooze length in
                            // milliseconds, as the assertion below reads them.
                            if (method.getName().equals("snoozeNotificationUntilFromListener")) {
                                snoozed.add(args[1] + " for " + args[2]);
                            }
                            return null;
                        }));
        // The system binds the listener once the user has granted notification access.
        BlockNotificationListenerService listener =
                Robolectric.buildService(BlockNotificationListenerService.class).create().bind().get();

        // Notification 1 has no ticker, so only its "VPN" channel can cause the snooze.
        StatusBarNotification vpn = posted(1, new Notification.Builder(context, "VPN").build());
        StatusBarNotification acme = posted(2, new Notification.Builder(context, "other").setTicker("Acme Shield VPN is Running").build());
        // The mail notification shares the second notification's channel but not its ticker text,
        // and must not be snoozed.
        StatusBarNotification mail = posted(3, new Notification.Builder(context, "other").setTicker("New mail").build());
        listener.onNotificationPosted(vpn);
        listener.onNotificationPosted(acme);
        listener.onNotificationPosted(mail);

        // 315360000000 ms is 3650 days × 86400000 ms, i.e. ten 365-day years. The list order
        // follows the posting order.
        assertEquals(Arrays.asList(vpn.getKey() + " for 315360000000", acme.getKey() + " for 315360000000"), snoozed);
    }

    /**
     * Builds a StatusBarNotification for this app's own package and uid; the distinct id gives
     * each notification a distinct key.
     */
    private StatusBarNotification posted(int id, Notification notification) {
        return new StatusBarNotification(context.getPackageName(), context.getPackageName(), id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, 0);
    }
}

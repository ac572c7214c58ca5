/*
 * Watches posted notifications through the notification listener API and, on Android 8.0 and
 * later, snoozes the app's own notifications so they leave the shade. A notification is snoozed
 * when it is on the "VPN" channel or, failing that, when its ticker text contains a fixed
 * substring. Removals are only logged.
 */
package com.zalnetra.control.app.android.techservices;

import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class BlockNotificationListenerService extends NotificationListenerService{

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MBNOTIF", "onCreate");
		
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("MBNOTIF", "onBind");
		return super.onBind(intent);
	}

	@Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        if(sbn == null)
            return;
        Log.i("MBNOTIF", "posted: " + sbn.getNotification().toString() + " - " + sbn);
		Log.i("MBNOTIF", "posted tt=" + sbn.getNotification().tickerText);

		// Snoozing and channel ids both need API 26, so older devices only log the notification.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			Log.i("MBNOTIF", "posted: ch=" + sbn.getNotification().getChannelId());

			// Snooze for ten years
			if ("VPN".equals(sbn.getNotification().getChannelId())) {
				// This is 3650 days in milliseconds. 3650*24*60*60 = 315,360,000 still fits in an
				// int, and the trailing long literal makes the last multiply give 315,360,000,000
				// without overflow.
				super.snoozeNotification(sbn.getKey(), 3650 * 24 * 60 * 60 * 1000l);
			} else {
				if (sbn.getNotification().tickerText != null
						&& sbn.getNotification().tickerText.toString().indexOf("Acme") >= 0) {
					super.snoozeNotification(sbn.getKey(), 3650 * 24 * 60 * 60 * 1000l);
				}
			}
		}
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if(sbn == null)
            return;
        Log.i("MBNOTIF", "removed: " + sbn.getNotification().toString());
    }
}

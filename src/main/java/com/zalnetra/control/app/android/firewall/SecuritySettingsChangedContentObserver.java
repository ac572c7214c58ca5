/*
 * Watches one security-related setting and reacts to each change. It refreshes the
 * SecuritySettings singleton, posts a notification naming the setting and whether it is now on or
 * off, and then has AppQuarantineManager check quarantine. The setting is fixed by the
 * SecuritySettingsType given at construction, whose display name fills the notification strings,
 * and tapping the notification opens the dashboard at its security tab.
 */
package com.zalnetra.control.app.android.firewall;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.techservices.SecuritySettings;
import com.zalnetra.control.app.android.ui.DashboardActivity;

public class SecuritySettingsChangedContentObserver extends ContentObserver {

    /**
     * Each value carries the display name inserted into the notification title and text.
     */
    public enum SecuritySettingsType {

        DEV_MODE("Developer Mode"),
        USB_DEBUGGING("USB Debugging"),
        HTTP_PROXY("HTTP Proxy");

        private final String name;

        SecuritySettingsType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    private final AppQuarantineManager appQuarantineManager;
    private final Context context;
    private SecuritySettingsType securitySettingsType;

    public SecuritySettingsChangedContentObserver(AppQuarantineManager appQuarantineManager,
                                                  Context context,
                                                  SecuritySettingsType securitySettingsType) {
        // new Handler() binds to the Looper of the constructing thread, so construction must
        // happen on a thread that has one; onChange is delivered there.
        super(new Handler());
        this.appQuarantineManager = appQuarantineManager;
        this.context = context;
        this.securitySettingsType = securitySettingsType;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Settings are refreshed before they are read below, so the text reflects the new state.
        SecuritySettings.getInstance().update(context);
        VPNNotificationsManager notificationsManager = new VPNNotificationsManager(context);
        String title = context.getResources().getString(R.string.security_notification_title,
                securitySettingsType.getName());
        String text;
        switch (securitySettingsType) {
            case DEV_MODE:
                // Only a value equal to Boolean.TRUE selects the on text; false or null selects
                // off.
                if (SecuritySettings.getInstance().getDeveloperMode() == Boolean.TRUE) {
                    text = context.getResources().getString(R.string.security_notification_text_on,
                            securitySettingsType.getName());
                }
                else {
                    text = context.getResources().getString(R.string.security_notification_text_off,
                            securitySettingsType.getName());
                }
                break;
            case USB_DEBUGGING:
                if (SecuritySettings.getInstance().getUsbDebugging() == Boolean.TRUE) {
                    text = context.getResources().getString(R.string.security_notification_text_on,
                            securitySettingsType.getName());
                }
                else {
                    text = context.getResources().getString(R.string.security_notification_text_off,
                            securitySettingsType.getName());
                }
                break;
            case HTTP_PROXY:
                // Any non-null proxy value counts as on.
                if (SecuritySettings.getInstance().getHttpProxy() != null) {
                    text = context.getResources().getString(R.string.security_notification_text_on,
                            securitySettingsType.getName());
                }
                else {
                    text = context.getResources().getString(R.string.security_notification_text_off,
                            securitySettingsType.getName());
                }
                break;
            default:
                return; // should never get here...
        }
        notificationsManager.send(title, text, DashboardActivity.SECURITY_TAB_INDEX);
        // Runs after every handled change, whichever setting it was.
        appQuarantineManager.checkQuarantine();
    }

}

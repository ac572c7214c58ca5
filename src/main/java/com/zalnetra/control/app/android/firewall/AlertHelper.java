/*
 * Maps a notification category to localized title, body and detail strings taken from app
 * resources, so every alert for a given category shows the same texts. Each of the three static
 * methods switches on the category on its own, and categories without their own case fall through
 * to a shared blocking text.
 */
package com.zalnetra.control.app.android.firewall;

import android.content.Context;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationCategory;

public final class AlertHelper {

    /**
     * Only the VPN start/stop, cap-reached, quarantine and unquarantine categories get distinct
     * titles; SECURITY_BLOCK and every other category fall to the default block title.
     */
    public static String getTitle(Context context, LocalNotificationCategory type) {
        String title;
        switch (type) {
            case VPN_STARTED:
                title = context.getString(R.string.user_notification_vpn_started_title);
                break;

            case VPN_STOPPED:
                title = context.getString(R.string.user_notification_vpn_stopped_title);
                break;

            case POLICY_CAP_REACHED:
                title = context.getString(R.string.user_notification_cap_reached_title);
                break;

            case QUARANTINE:
                title = context.getString(R.string.user_notification_quarantine_title);
                break;

            case UNQUARANTINE:
                title = context.getString(R.string.user_notification_unquarantine_title);
                break;

            default:
                title = context.getString(R.string.user_notification_block_title);
                break;
        }
        return title;
    }

    /**
     * Unlike getTitle, this gives SECURITY_BLOCK its own body, while every other category without
     * a case gets the compliance body.
     */
    public static String getBody(Context context, LocalNotificationCategory type, String site) {
        String body;
        switch (type) {
            case VPN_STARTED:
                body = context.getString(R.string.user_notification_vpn_started_body);
                break;

            case VPN_STOPPED:
                body = context.getString(R.string.user_notification_vpn_stopped_body);
                break;

            case POLICY_CAP_REACHED:
                body = context.getString(R.string.user_notification_cap_reached_body);
                break;

            case QUARANTINE:
                body = context.getString(R.string.user_notification_quarantine_body);
                break;

            case UNQUARANTINE:
                body = context.getString(R.string.user_notification_unquarantine_body);
                break;

            case SECURITY_BLOCK:
                body = context.getString(R.string.user_notification_block_security_body);
                break;

            default:
                body = context.getString(R.string.user_notification_block_compliance_body);
                break;
        }
        return body;
    }

    /**
     * For the VPN and cap-reached categories the details repeat the body string. QUARANTINE and
     * UNQUARANTINE have no case here, so they reach the default and get the compliance details.
     */
    public static String getDetails(Context context, LocalNotificationCategory type, String site) {
        String details;
        switch (type) {
            case VPN_STARTED:
                details = context.getString(R.string.user_notification_vpn_started_body);
                break;

            case VPN_STOPPED:
                details = context.getString(R.string.user_notification_vpn_stopped_body);
                break;

            case POLICY_CAP_REACHED:
                details = context.getString(R.string.user_notification_cap_reached_body);
                break;

            case SECURITY_BLOCK:
                // A null or empty site selects the generic security text. Otherwise site is passed
                // to getString as a format argument for the site-specific resource.
                if (site != null && site.length() > 0) {
                    details = context.getString(R.string.user_notification_block_security_details_site, site);
                } else {
                    details = context.getString(R.string.user_notification_block_security_details);
                }
                break;

            default:
                if (site != null && site.length() > 0) {
                    details = context.getString(R.string.user_notification_block_compliance_details);
                } else {
                    details = context.getString(R.string.user_notification_block_compliance_details);
                }
                break;
        }
        return details;
    }
}

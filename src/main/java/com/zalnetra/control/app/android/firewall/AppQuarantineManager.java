/*
 * Collects the device's security risks into a bit mask and passes it, together with a security
 * score, to the VPN, which decides on quarantine. checkQuarantine first refreshes the shared
 * SecuritySettings singleton with the context and only then reads it through
 * getDeviceVulnerabilitiesFlags, so the flags reflect the refreshed state rather than an earlier
 * one.
 */
package com.zalnetra.control.app.android.firewall;

import android.content.Context;
import android.util.Log;

import com.zalnetra.control.app.android.foundation.SecurityScoreCalculator;
import com.zalnetra.control.app.android.techservices.SecuritySettings;

public class AppQuarantineManager {
    private final String TAG = "VPN.Service.Quarantine";

    /**
     * Each risk is a distinct power of two, so risks combine with bitwise OR without overlapping;
     * for example, developer mode plus no passcode gives 1 | 4 = 5.
     */
    public static final long DEV_MODE = 1;
    public static final long USB_DEBUGGING = 2;
    public static final long NO_PASSCODE = 4;
    public static final long OUT_OF_DATE_OS = 8;
    public static final long THIRD_PARTY_APP_STORE = 16;
    public static final long JAILBROKEN = 32;
    public static final long NO_GOOGLE_PLAY_PROTECT = 64;
    public static final long MALWARE = 128;
    public static final long VPN_OFF = 256;

    private final Vpn vpn;
    private final Context context;

    public AppQuarantineManager(Vpn vpn, Context context) {
        this.vpn = vpn;
        this.context = context;
    }

    public void checkQuarantine() {
        SecuritySettings.getInstance().update(context);
        long flags = getDeviceVulnerabilitiesFlags();
        int score = SecurityScoreCalculator.getSecurityScore();
        Log.i(TAG, "Checking device quarantine status, flags=" + flags + ", score=" + score);
        vpn.checkDeviceQuarantine(score, flags);
    }

    // Builds a bit mask of the device risks reported by the current security settings
    public static long getDeviceVulnerabilitiesFlags() {
        SecuritySettings settings = SecuritySettings.getInstance();
        // Starts empty, so a device with no reported risk yields 0.
        long flags = 0;

        // Only an answer equal to TRUE sets a bit; any other answer leaves it clear.
        if (settings.getDeveloperMode() == Boolean.TRUE) {
            flags |= DEV_MODE;
        }

        if (settings.getUsbDebugging() == Boolean.TRUE) {
            flags |= USB_DEBUGGING;
        }

        if (settings.getPasscodeDisabled() == Boolean.TRUE) {
            flags |= NO_PASSCODE;
        }

        if (settings.getOutOfDateOs() == Boolean.TRUE) {
            flags |= OUT_OF_DATE_OS;
        }

        if (settings.getUnknownSources() == Boolean.TRUE) {
            flags |= THIRD_PARTY_APP_STORE;
        }

        // This check is inverted: the Play Protect bit marks verification reported as off, so only
        // a FALSE answer sets it.
        if (settings.getVerifyAppsEnabled() == Boolean.FALSE) {
            flags |= NO_GOOGLE_PLAY_PROTECT;
        }

        if (settings.hasMalware() == Boolean.TRUE) {
            flags |= MALWARE;
        }
        return flags;
    }
}

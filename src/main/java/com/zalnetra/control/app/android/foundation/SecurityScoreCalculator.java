package com.zalnetra.control.app.android.foundation;

import com.zalnetra.control.app.android.techservices.SecuritySettings;

public class SecurityScoreCalculator {

    /**
     * The malware issue count sets the base score: 0 gives 100, 1 gives 35, 2 gives 25 and 3 gives
     * 20. OS and developer issues then subtract from it.
     */
    public static int getSecurityScore() {

        // Malware related issues: malware found, app verification off, VPN not running
        int malwareIssues = 0;
        // A setting only counts when it is exactly TRUE, or FALSE for the checks below. A null
        // setting never adds an issue.
        if (SecuritySettings.getInstance().hasMalware() == Boolean.TRUE) {
            malwareIssues++;
        }
        if (SecuritySettings.getInstance().getVerifyAppsEnabled() == Boolean.FALSE) {
            malwareIssues++;
        }
        if (SecuritySettings.getInstance().getVpnRunning() == Boolean.FALSE) {
            malwareIssues++;
        }

        int score;
        if (malwareIssues == 1) {
            score = 35;
        } else if (malwareIssues == 2) {
            score = 25;
        } else if (malwareIssues == 3) {
            score = 20;
        } else {
            score = 100;
        }

        // OS security issues: passcode disabled, unknown sources allowed, out of date OS
        int osIssues = 0;
        if (SecuritySettings.getInstance().getPasscodeDisabled() == Boolean.TRUE) {
            osIssues++;
        }
        if (SecuritySettings.getInstance().getUnknownSources() == Boolean.TRUE) {
            osIssues++;
        }
        if (SecuritySettings.getInstance().getOutOfDateOs() == Boolean.TRUE) {
            osIssues++;
        }

        // Zero OS issues deducts nothing.
        if (osIssues == 1) {
            //one of three applied
            score = score - 25;
        } else if (osIssues == 2) {
            //two of three applied
            score = score - 35;
        } else if (osIssues == 3) {
            //all applied
            score = score - 40;
        }

        // Developer issues: developer mode, USB debugging
        int developerIssues = 0;
        if (SecuritySettings.getInstance().getDeveloperMode() == Boolean.TRUE) {
            developerIssues++;
        }
        if (SecuritySettings.getInstance().getUsbDebugging() == Boolean.TRUE) {
            developerIssues++;
        }

        if (developerIssues == 1) {
            //one of two applied
            score = score - 10;
        } else if (developerIssues == 2) {
            //all applied
            score = score - 15;
        }

        //Never return score below zero
        if (score < 0) {
            score = 0;
        }

        return score;
    }

}

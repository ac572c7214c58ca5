/*
 * Decodes a long bitmask of security categories into localized category names. Each constant is a
 * single bit, each is* predicate tests one bit, and classify appends the string for every bit that
 * is set.
 */
package com.zalnetra.control.app.android.ui;

import android.content.res.Resources;

import com.zalnetra.control.app.android.R;

import java.util.List;

public class SecurityCategoriesFlags {

    /**
     * The values are 1, 2, 4, 8, 16, 64, 128 and 256. No constant uses 32, so classify ignores
     * that bit.
     */
    public static final long CUSTOM = (long) 1;
    public static final long MALWARE = (long) 1 << 1;
    public static final long PHISHING = (long) 1 << 2;
    public static final long PROXY = (long) 1 << 3;
    public static final long SPYWARE = (long) 1 << 4;
    public static final long SMART_POLICY_PROTECTION = (long) 1 << 6;
    public static final long CNC_SERVER = (long) 1 << 7;
    public static final long DPI_BLOCK = (long) 1 << 8;

    public static boolean isCustom(final long flags) {
        return (flags & CUSTOM) != 0;
    }

    public static boolean isMalware(final long flags) {
        return (flags & MALWARE) != 0;
    }

    public static boolean isPhishing(final long flags) {
        return (flags & PHISHING) != 0;
    }

    public static boolean isProxy(final long flags) {
        return (flags & PROXY) != 0;
    }

    public static boolean isSpyware(final long flags) {
        return (flags & SPYWARE) != 0;
    }

    public static boolean isSmartPolicyProtection(final long flags) {
        return (flags & SMART_POLICY_PROTECTION) != 0;
    }

    public static boolean isCNCServer(final long flags) {
        return (flags & CNC_SERVER) != 0;
    }

    public static boolean isDPIBlock(final long flags) {
        return (flags & DPI_BLOCK) != 0;
    }

    /**
     * Appends to the caller's list without clearing it, in ascending bit order. For example, flags
     * 6 (MALWARE | PHISHING) add the malware name and then the phishing name, and flags 0 add
     * nothing.
     */
    public static void classify(Resources res, List<String> categories, long flags) {
        if (isCustom(flags)) {
            categories.add(res.getString(R.string.security_category_custom));
        }

        if (isMalware(flags)) {
            categories.add(res.getString(R.string.security_category_malware));
        }

        if (isPhishing(flags)) {
            categories.add(res.getString(R.string.security_category_phishing));
        }

        if (isProxy(flags)) {
            categories.add(res.getString(R.string.security_category_proxy));
        }

        if (isSpyware(flags)) {
            categories.add(res.getString(R.string.security_category_spyware));
        }

        if (isSmartPolicyProtection(flags)) {
            categories.add(res.getString(R.string.security_category_smart_policy_protection));
        }
        if (isCNCServer(flags)) {
            categories.add(res.getString(R.string.security_category_command_and_control));
        }
        if (isDPIBlock(flags)) {
            categories.add(res.getString(R.string.security_category_mitm));
        }
    }
}

/*
 * Packs boolean account and feature settings into one int, each setting at a fixed bit with its
 * own getter and setter. setFlags and getFlags move the whole word at once, so a stored value
 * round-trips, including bits that have no accessor here. Every setter goes through set, which
 * changes only its own bit.
 */
package com.zalnetra.control.firewall.common;

public final class ConfigurationFlags {

    public static final int DEFAULT_VALUE = 0;

    /**
     * The named settings use bits 0, 2 to 5, 11 to 14, 16 and 17; other bits have no accessor.
     */
    private static final int ACCOUNT_TRIAL_MASK = 1 << 0;
    private static final int ACCOUNT_VPN_CAP = 1 << 2;
    private static final int ACCOUNT_VPN_WHITELIST = 1 << 3;
    private static final int ACCOUNT_VPN_BLACKLIST = 1 << 4;
    private static final int ACCOUNT_VPN_SECURITY = 1 << 5;
    private static final int QUIET_MODE = 1 << 11;
    private static final int TRANSIENT_NOTIFICATION_CATEGORY_BLOCKS = 1 << 12;
    private static final int DISABLE_ANDROID_TETHERING_COUNTS = 1 << 14;
    private static final int ENHANCED_TAMPERING_PROTECTION = 1 << 13;
    private static final int MDM_ANDROID = 1 << 16;
    private static final int MDM_IOS = 1 << 17;

    /**
     * 0 leaves every setting off.
     */
    private int flags = DEFAULT_VALUE;

    public void clear() {
        flags = 0;
    }
    
    /**
     * Replaces every bit, including those with no accessor.
     */
    public void setFlags(int flags) {
        this.flags = flags;        
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Sets or clears only the bits in mask; for example, flags 0x1 with ACCOUNT_VPN_SECURITY
     * (0x20) enabled gives 0x21, and disabling it again gives 0x1.
     */
    private void set(int mask, boolean enabled) {
        if (enabled) {
            flags = flags | mask;
        } else {
            flags = flags & ~mask;
        }
    }

    public boolean isVpnSecurityEnabled() {
        return (flags & ACCOUNT_VPN_SECURITY) != 0;
    }

    public void setVpnSecurityEnabled(boolean vpnSecurityEnabled) {
        set(ACCOUNT_VPN_SECURITY, vpnSecurityEnabled);
    }

    public boolean isVpnCapEnabled() {
        return (flags & ACCOUNT_VPN_CAP) != 0;
    }

    public void setVpnCapEnabled(boolean vpnCapEnabled) {
        set(ACCOUNT_VPN_CAP, vpnCapEnabled);
    }

    public boolean isVpnBlacklistEnabled() {
        return (flags & ACCOUNT_VPN_BLACKLIST) != 0;
    }

    public void setVpnBlacklistEnabled(boolean vpnBlacklistEnabled) {
        set(ACCOUNT_VPN_BLACKLIST, vpnBlacklistEnabled);
    }

    public boolean isVpnWhitelistEnabled() {
        return (flags & ACCOUNT_VPN_WHITELIST) != 0;
    }

    public void setVpnWhitelistEnabled(boolean vpnWhitelistEnabled) {
        set(ACCOUNT_VPN_WHITELIST, vpnWhitelistEnabled);
    }

    public boolean getQuietMode() {
        return (flags & QUIET_MODE) != 0;
    }

    public void setQuietMode(boolean value) {
        set(QUIET_MODE, value);
    }

    public boolean getTransientNotificationCategoryBlocks() {
        return (flags & TRANSIENT_NOTIFICATION_CATEGORY_BLOCKS) != 0;
    }

    public void setTransientNotificationCategoryBlocks(boolean value) {
        set(TRANSIENT_NOTIFICATION_CATEGORY_BLOCKS, value);
    }

    public boolean isTrialAccount() {
        return (flags & ACCOUNT_TRIAL_MASK) != 0;
    }

    public void setTrialAccount(boolean trialAccount) {
        set(ACCOUNT_TRIAL_MASK, trialAccount);
    }

    public boolean isEnhancedTamperingProtection() {
        return (flags & ENHANCED_TAMPERING_PROTECTION) != 0;
    }

    public void setEnhancedTamperingProtection(boolean value) {
        set(ENHANCED_TAMPERING_PROTECTION, value);
    }

    /**
     * A set bit means the counts are disabled, so the default 0 leaves them enabled.
     */
    public boolean isAndroidTetheringCountDisabled() {
        return (flags & DISABLE_ANDROID_TETHERING_COUNTS) != 0;
    }

    public void setAndroidTetheringCountDisabled(boolean value) {
        set(DISABLE_ANDROID_TETHERING_COUNTS, value);
    }

    /**
     * Android and iOS use separate bits, 16 and 17, and both can be set at once.
     */
    public boolean isZalnetraMDMEnabledAndroid() {
        return (flags & MDM_ANDROID) != 0;
    }

    public void setZalnetraMDMEnabledAndroid(boolean value) {
        set(MDM_ANDROID, value);
    }

    public boolean isZalnetraMDMEnabledIos() {
        return (flags & MDM_IOS) != 0;
    }

    public void setZalnetraMDMEnabledIos(boolean enabled) {
        set(MDM_IOS, enabled);
    }

}

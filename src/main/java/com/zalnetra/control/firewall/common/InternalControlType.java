/*
 * Builds and reads an int holding five 6-bit control contexts, with context i at bits 6*i to
 * 6*i+5, using the six single-bit flags below. fromNewControlType derives it from a packed control
 * value and the account flags. extractContext and shiftToContext move one context out or in, and
 * foldContexts merges all five into one.
 */
package com.zalnetra.control.firewall.common;

public final class InternalControlType {

    public static final int SECURITY_WHITE = 1;
    public static final int SECURITY_BLACK = 2;
    public static final int COMPLIANCE_WHITE = 4;
    public static final int COMPLIANCE_BLACK = 8;
    public static final int IGNORE_CAP = 16;
    public static final int QUARANTINE = 32;

    /**
     * Masks with the given control bits set in every context (6 bits per context: 1-security white,
     * 2-security black, 4-compliance white, 8-compliance black, 16-ignore cap, 32-quarantine)
     */
    public static final int ALL_SECURITY_WHITELISTS = allContexts(SECURITY_WHITE | IGNORE_CAP);
    static final int ALL_SECURITY_BLACKLISTS = allContexts(SECURITY_BLACK);
    private static final int ALL_COMPLIANCE_BLACKLISTS = allContexts(COMPLIANCE_BLACK);

    /**
     * Bits 1, 2 and 4 of control apply their lists to all five contexts. Then each of the first
     * contextsCount contexts gets ignore cap, plus compliance white when the VPN whitelist is on,
     * for a per-context 1 bit, and compliance black, when the VPN blacklist is on, for a 2 bit.
     */
    public static int fromNewControlType(ConfigurationFlags flags, int control, int contextsCount) {
        int result = 0;
        if ((control & 1) != 0) {
            result |= ALL_SECURITY_WHITELISTS;
        }
        if ((control & 2) != 0) {
            result |= ALL_SECURITY_BLACKLISTS;
        }
        if ((control & 4) != 0) {
            result |= ALL_COMPLIANCE_BLACKLISTS;
        }
        int i = 0;
        for (; i < contextsCount; i++) {
            int ctl = NewControlType.getContextControlType(control, i);
            if ((ctl & 1) != 0) {
                if (flags.isVpnWhitelistEnabled()) {
                    result |= COMPLIANCE_WHITE << (6 * i);
                }
                result |= IGNORE_CAP << (6 * i);
            }
            if ((ctl & 2) != 0 && flags.isVpnBlacklistEnabled()) {
                result |= COMPLIANCE_BLACK << (6 * i);
            }
        }
        // Contexts at or past contextsCount get both black bits; for example, contextsCount 3
        // gives 0xA in contexts 3 and 4.
        for (; i < 5; i++) {
            result |= (SECURITY_BLACK | COMPLIANCE_BLACK) << (6 * i);
        }
        return result;
    }

    private static int allContexts(int c) {
        // For example, 17 (security white | ignore cap) is repeated at bits 0, 6, 12, 18 and 24.
        return c | c << 6 | c << 12 | c << 18 | c << 24;
    }

    /**
     * For example, control 0x80 with bitOffset 1 gives 2, which is security black in context 1.
     */
    public static int extractContext(int control, int bitOffset) {
        return (control >> (6 * bitOffset)) & 0x3F;
    }

    /**
     * Quarantine (32) is in neither mask, so it never survives folding.
     */
    public static int foldContexts(int control) {
        int c1 = control >> 6;
        int c2 = control >> 12;
        int c3 = control >> 18;
        int c4 = control >> 24;
        // blacklist bits (2, 8) survive only when set in every context, bits 1, 4 and 16 when set in any
        return ((control & c1 & c2 & c3 & c4 & 0xA) | ((control | c1 | c2 | c3 | c4) & 0x15)) & 0x3F;
    }

    /**
     * Drops bits above the first context; for example, 0x41 at offset 2 gives 0x1000.
     */
    public static int shiftToContext(int control, int bitOffset) {
        return (control & 0x3F) << (6 * bitOffset);
    }
}

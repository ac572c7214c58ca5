package com.zalnetra.control.firewall.common;

public final class NewControlType
{
    /**
     * Bits 0 to 2 hold the global flags. Each context keeps a two-bit classification at bit 4 + 2
     * * context, so ANY_WHITELIST is 0x150 and ANY_BLACKLIST is 0x2A0.
     */
    public static final int
        CONTEXT_CLASSIFICATION_MASK = 0b11,

        BLACKLIST = 0x2,

        OBJECTIONABLE = 0x4,

        /**
         * An alias of {@link #BLACKLIST} picked for revised naming.
         */
        SECURITY_BLACKLIST = BLACKLIST,

        WHITELIST = 0x1,

        /**
         * An alias of {@link #WHITELIST} picked for revised naming.
         */
        SECURITY_WHITELIST = WHITELIST,

        ANY_GLOBAL = WHITELIST | BLACKLIST | OBJECTIONABLE,

        ANY_WHITELIST = createContextControlType(WHITELIST, 0) |
                        createContextControlType(WHITELIST, 1) |
                        createContextControlType(WHITELIST, 2),

        ANY_BLACKLIST = createContextControlType(BLACKLIST, 0) |
                        createContextControlType(BLACKLIST, 1) |
                        createContextControlType(BLACKLIST, 2);

    private NewControlType() {}

    public static int getContextControlType(int panelControlType, int context)
    {
        // E.g. panelControlType 0x80 with context 1 is shifted right by 6 and yields 2, a
        // blacklist.
        return (panelControlType >> getContextClassificationShift(context)) & CONTEXT_CLASSIFICATION_MASK;
    }

    public static int getContextControlMask(int panelControlType, int context)
    {
        return CONTEXT_CLASSIFICATION_MASK << getContextClassificationShift(context);
    }

    public static int createContextControlType(int type, int contextId)
    {
        // The type is cut to two bits, so passing OBJECTIONABLE (4) yields 0.
        return (type & CONTEXT_CLASSIFICATION_MASK) << getContextClassificationShift(contextId);
    }

    /**
     * Uses the value 4 of OBJECTIONABLE as the base bit; context 1 gives shift 6.
     */
    private static int getContextClassificationShift(int contextId)
    {
        return OBJECTIONABLE + contextId * 2;
    }

    public static boolean isObjectionable(int flags)
    {
        return (flags & OBJECTIONABLE) != 0;
    }

    /**
     * <p>
     * Tells whether flags designate a security blacklist site.
     * </p>
     *
     * @param flags the flags
     *
     * @return {@code true} if the flags designate a security blacklist,
     *         {@code false} otherwise
     */
    public static boolean isSecurityBlacklist(int flags)
    {
        // Tests only the global bit 1; context classifications at bit 4 and up are not seen here.
        return (flags & SECURITY_BLACKLIST) != 0;
    }

    /**
     * <p>
     * Tells whether flags designate a security whitelist site.
     * </p>
     *
     * @param flags the flags
     *
     * @return {@code true} if the flags designate a security whitelist,
     *         {@code false} otherwise
     *
     */
    public static boolean isSecurityWhitelist(int flags)
    {
        return (flags & SECURITY_WHITELIST) != 0;
    }
}

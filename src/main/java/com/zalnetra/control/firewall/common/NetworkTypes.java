package com.zalnetra.control.firewall.common;

public final class NetworkTypes
{
    /**
     * The account's generic fixed network type.
     */
    public static final int GENERIC_FIXED = 0x0;

    /**
     * The account's generic cellular network type.
     */
    public static final int GENERIC_CELLULAR = 0x100;

    private NetworkTypes ()
    {

    }

    /**
     * Only bit 0x100 is tested, so GENERIC_FIXED and any type without that bit count as fixed.
     */
    public static boolean isCellular (int type)
    {
        return (type & GENERIC_CELLULAR) != 0;
    }
}

package com.zalnetra.control.firewall.common;

/**
 * A simple container of various privacy flags.
 */
public final class PrivacyFlags
{
    public static final int DEFAULT_VALUE = 0;

    /**
     * Each flag is its own bit; DEFAULT_VALUE 0 turns both off.
     */
    private static final int
        ACCOUNT_VPN_SEND_DETAILED_USAGE_DATA  = 0x1,
        ACCOUNT_VPN_SEND_THREAT_DATA          = 0x2;

    private int flags = DEFAULT_VALUE;

    public PrivacyFlags()
    {

    }

    /**
     * Resets all flags to {@link #DEFAULT_VALUE}.
     */
    public void clear()
    {
        // Also drops any unknown bits stored through setFlags.
        this.flags = DEFAULT_VALUE;
    }

    /*
        Getters and setters.
     */

    /**
     * Sets the raw flag values overriding any previously kept flags.
     * <p>
     * Use with caution.
     * </p>
     *
     * @param f the flags.
     */
    public void setFlags(int f)
    {
        // Bits other than the two known flags are kept as given, and the getters ignore them.
        this.flags = f;
    }

    /**
     * Returns the raw flag values.
     * <p>
     * Use with caution.
     * </p>
     *
     * @return the raw flag values.
     */
    public int getFlags()
    {
        return this.flags;
    }

    private void set(int flag, boolean on)
    {
        // Touches only the given bit; all other bits, including unknown ones, stay as they are.
        if (on)
        {
            this.flags |= flag;
        }
        else
        {
            this.flags &= ~flag;
        }
    }

    /**
     * Returns {@code true} if individually identifable usage data should be exchanged within
     * the system, {@code false} otherwise.
     *
     * @return {@code true} if usage data should be exchanged, {@code false} otherwise.
     */
    public boolean isVpnSendDetailedUsageData()
    {
        return (this.flags & ACCOUNT_VPN_SEND_DETAILED_USAGE_DATA) != 0;
    }

    /**
     * Sets the send detailed usage data flag.
     *
     * @param send {@code true} if usage data should be exchanged, {@code false} otherwise.
     */
    public void setVpnSendDetailedUsageData(boolean send)
    {
        set(ACCOUNT_VPN_SEND_DETAILED_USAGE_DATA, send);
    }

    /**
     * Returns {@code true} if threat info should be exchanged with other VPN nodes,
     * {@code false} otherwise.
     *
     * @return {@code true} if threat info should be exchanged, {@code false} otherwise.
     */
    public boolean isVpnSendThreatData()
    {
        return (this.flags & ACCOUNT_VPN_SEND_THREAT_DATA) != 0;
    }

    /**
     * Sets the send threat data flag.
     *
     * @param send {@code true} if threat data should be exchanged, {@code false} otherwise.
     */
    public void setVpnSendThreatData(boolean send)
    {
        set(ACCOUNT_VPN_SEND_THREAT_DATA, send);
    }
}

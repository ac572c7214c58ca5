/*
 * Stores TLS limits and answers whether a protocol version or cipher suite passes them.
 */
package com.zalnetra.control.firewall.common;

import java.util.BitSet;

/**
 * TLS restrictions: the minimum protocol version, compression and the allowed cipher suites.
 */
public final class TLSSecurity
{
    /**
     * With minimum 0 any non-negative version passes, and the null set allows every suite;
     * compression is left enabled.
     */
    public static final TLSSecurity ALL_ALLOWED = new TLSSecurity(0, false, null);

    public final BitSet allowedSuites;

    private final int minTLSVersion;

    private final boolean disableCompression;

    public TLSSecurity (int minTLSVersion, boolean disableCompression, BitSet allowedSuites)
    {
        this.minTLSVersion = minTLSVersion;
        this.disableCompression = disableCompression;
        this.allowedSuites = allowedSuites;
    }

    public int getMinTLSVersion ()
    {
        return this.minTLSVersion;
    }

    /**
     * The bound is inclusive: a version equal to the minimum passes.
     */
    public boolean isTLSVersionAllowed(int version)
    {
        return version >= this.minTLSVersion;
    }

    public boolean isCompressionDisabled ()
    {
        return this.disableCompression;
    }

    /**
     * With no set every suite passes; otherwise the suite number is a bit index, and a negative
     * one makes BitSet.get throw.
     */
    public boolean isCipherSuiteAllowed (int suite)
    {
        if (this.allowedSuites == null) return true;

        return this.allowedSuites.get(suite);
    }
}

package com.zalnetra.control.firewall.common;

import com.zalnetra.control.firewall.common.control.domain.ServerNameMatcher;
import com.zalnetra.control.firewall.common.control.ipv4.IPv4Matcher;

import java.util.List;

/**
 * Descriptor of a common site set (Default/WiFi/Extra1/Extra2). represents both the white
 * and black lists.
 */
public final class SitesDescriptor
{
    /**
     * The sites descriptor types.
     */
    public static final int
        TYPE_SECURITY_WHITELIST       = 1,
        TYPE_SECURITY_BLACKLIST       = 2,
        TYPE_COMPLIANCE_BLACKLIST     = 4,
        TYPE_COMPLIANCE_WHITELIST     = 5,
        TYPE_QUARANTINE_LIST          = 6;

    /**
     * The scope and behaviour flags of a sites descriptor.
     */
    public static final int
        SCOPE_DEFAULT                 = 0x1,
        SCOPE_WIFI                    = 0x2,
        SCOPE_DOMESTIC                = 0x4,
        SCOPE_EXTRA_1                 = 0x8,
        SCOPE_EXTRA_2                 = 0x10,

        IGNORE_CAP                    = 0x20,
        VERIFY_TLS_CERTIFICATES       = 0x40;

    /**
     * Null or empty lists map to these shared zero-length arrays, so the matcher getters never
     * return null. Having no elements, these arrays cannot be altered through them.
     */
    private static final ServerNameMatcher[]     NO_SERVER_NAME_MATCHERS     = new ServerNameMatcher[0];
    private static final IPv4Matcher[]           NO_IPV4_MATCHERS            = new IPv4Matcher[0];
    private static final TLSVerificationRule[]   NO_TLS_VERIFICATION_RULES   = new TLSVerificationRule[0];

    private final String name;
    private final int type, flags;
    private final long securityCategoriesFlags;
    private final ServerNameMatcher[] serverNameMatchers;
    private final IPv4Matcher[] ipv4Matchers;
    private final TLSVerificationRule[] tlsVerificationRules;

    /**
     * Creates a new instance of this class.
     *
     * @param listName the list name.
     * @param type the list type (black/white).
     * @param flags flags describing 'sites' properties (interface type).
     * @param securityCategoriesFlags the set of security categories.
     * @param serverNameMatchers the list of matchers based on server name.
     * @param ipv4Matchers the list of matchers based on IPv4 address.
     * @param tlsVerificationRules the list of TLS verification rules.
     */
    public SitesDescriptor(String listName, int type, int flags, long securityCategoriesFlags,
                          List<ServerNameMatcher> serverNameMatchers,
                          List<IPv4Matcher> ipv4Matchers,
                          List<TLSVerificationRule> tlsVerificationRules)
    {
        // type and flags are stored without validation.
        this.name                 = listName;
        this.type                 = type;
        this.flags                = flags;
        this.securityCategoriesFlags = securityCategoriesFlags;
        // A non-empty list is copied into a fresh array, so later changes to the list do not reach
        // this descriptor.
        this.serverNameMatchers   = ((serverNameMatchers != null) && (serverNameMatchers.size() > 0)) ?
            serverNameMatchers.toArray(new ServerNameMatcher[serverNameMatchers.size()]) :
            NO_SERVER_NAME_MATCHERS;

        this.ipv4Matchers         =
            ((ipv4Matchers != null) && (ipv4Matchers.size() > 0)) ?
                ipv4Matchers.toArray(new IPv4Matcher[ipv4Matchers.size()]) :
                NO_IPV4_MATCHERS;

        this.tlsVerificationRules         =
            ((tlsVerificationRules != null) && (tlsVerificationRules.size() > 0)) ?
                tlsVerificationRules.toArray(new TLSVerificationRule[tlsVerificationRules.size()]) :
                NO_TLS_VERIFICATION_RULES;
    }

    public String getName()
    {
        return this.name;
    }

    public int getType()
    {
        return this.type;
    }

    public int getFlags()
    {
        return this.flags;
    }

    /**
     * Gets the categories of sites included to the 'category blacklist'. Only security
     * blocklists' sites descriptors have this set of non-zero flags. Each bit stands for an index
     * of a security category.
     *
     * @return the set of security categories.
     */
    public long getSecurityCategoriesFlags()
    {
        return this.securityCategoriesFlags;
    }

    /**
     * Returns the internal array; writing into it changes this descriptor.
     */
    public ServerNameMatcher[] getServerNameMatchers()
    {
        return this.serverNameMatchers;
    }

    public IPv4Matcher[] getIpv4Matchers()
    {
        return this.ipv4Matchers;
    }

    public TLSVerificationRule[] getTLSVerificationRules()
    {
        return this.tlsVerificationRules;
    }

    /**
     * Scope bits combine, so one descriptor can report several scopes at once.
     */
    public boolean isDefault()
    {
        return (this.flags & SCOPE_DEFAULT) != 0;
    }

    public boolean isWifi()
    {
        return (this.flags & SCOPE_WIFI) != 0;
    }

    public boolean isDomestic()
    {
        return (this.flags & SCOPE_DOMESTIC) != 0;
    }

    public boolean isExtra1()
    {
        return (this.flags & SCOPE_EXTRA_1) != 0;
    }

    public boolean isExtra2()
    {
        return (this.flags & SCOPE_EXTRA_2) != 0;
    }

    /**
     * IGNORE_CAP and VERIFY_TLS_CERTIFICATES share the flags word with the scope bits but are
     * behaviour flags, not scopes.
     */
    public boolean isIgnoreCap()
    {
        return (this.flags & IGNORE_CAP) != 0;
    }

    public boolean isVerifyTLSCertificates()
    {
        return (this.flags & VERIFY_TLS_CERTIFICATES) != 0;
    }

    /**
     * Holds three hashes, stored as given without copying or null checks.
     */
    public static final class TLSVerificationRule
    {
        final byte[] pki, issuer, rootIssuer;

        /**
         * @param pki Public Key Info Hash.
         * @param issuer Issuer ID Hash.
         * @param rootIssuer Root Issuer Hash.
         */
        public TLSVerificationRule(byte[] pki, byte[] issuer, byte[] rootIssuer)
        {
            this.pki = pki;
            this.issuer = issuer;
            this.rootIssuer = rootIssuer;
        }

        public byte[] getPublicKeyInfo()
        {
            return this.pki;
        }

        public byte[] getIssuer()
        {
            return this.issuer;
        }

        public byte[] getRootIssuer()
        {
            return this.rootIssuer;
        }
    }
}

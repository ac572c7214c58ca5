/*
 * Pairs a policy pack ID with the site descriptor indexes it includes; the array is kept and
 * returned by reference as given.
 */
package com.zalnetra.control.firewall.common;

/**
 * Provides a list of sites included into the policyPackId.
 */
public final class PolicyIncludedSites
{
    private final long policyPackId;
    private final int[] siteDescriptorIndexes;

    public PolicyIncludedSites(long policyPackId, int[] siteDescriptorIndexes)
    {
        this.policyPackId = policyPackId;
        this.siteDescriptorIndexes = siteDescriptorIndexes;
    }

    public long getPolicyPackId() {
        return policyPackId;
    }

    public int[] getSiteDescriptorIndexes() {
        return siteDescriptorIndexes;
    }

}

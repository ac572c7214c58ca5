/*
 * Holds quarantine settings set once by the constructor: blocking of business apps, a minimum
 * security score and a 64-bit device vulnerability mask.
 */
package com.zalnetra.control.firewall.common;

public final class QuarantinePolicyDescriptor
{
    public final boolean blockBusinessApps;


    public final int minimumSecurityScore;

    public final long deviceVulnerabilitiesMask;

    public QuarantinePolicyDescriptor(boolean blockBusinessApps, int minimumSecurityScore, long deviceVulnerabilitiesMask)
    {
        this.blockBusinessApps = blockBusinessApps;
        this.minimumSecurityScore = minimumSecurityScore;
        this.deviceVulnerabilitiesMask = deviceVulnerabilitiesMask;
    }
}

/*
 * Decides quarantine from the latest device security score and vulnerability bitmask, compared
 * with the policy, which is fetched again on every check. With no policy the result is false.
 * Otherwise a score below the minimum, or any shared mask bit, gives true.
 */
package com.zalnetra.control.firewall.base.datamanager;

import com.zalnetra.control.firewall.common.QuarantinePolicyDescriptor;

public final class QuarantineManager
{
	private final ConfigurationManager configurationManager;
	private int deviceSecurityScore;
	private long deviceVulnerabilitiesMask;

	public QuarantineManager(ConfigurationManager configurationManager)
	{
		this.configurationManager = configurationManager;
		// Until update runs, only a policy minimum above 100 can trigger.
		this.deviceSecurityScore = 100;
		this.deviceVulnerabilitiesMask = 0;
	}

	public void update(int deviceSecurityScore, long deviceVulnerabilitiesMask)
	{
		this.deviceSecurityScore = deviceSecurityScore;
		this.deviceVulnerabilitiesMask = deviceVulnerabilitiesMask;
	}

	public boolean check()
	{
		QuarantinePolicyDescriptor policy = configurationManager.getQuarantinePolicyDescriptor();
		if(policy == null)
			return false;

		return (deviceSecurityScore < policy.minimumSecurityScore) || ((deviceVulnerabilitiesMask & policy.deviceVulnerabilitiesMask) != 0);
	}
}

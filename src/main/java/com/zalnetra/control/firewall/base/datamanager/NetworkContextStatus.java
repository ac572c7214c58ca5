/*
 * Result of a context byte update: total usage, the breached limit and whether it is a hard cap.
 * CAPPED is a shared instance compared by identity.
 */
package com.zalnetra.control.firewall.base.datamanager;

final class NetworkContextStatus
{
	static final NetworkContextStatus CAPPED;

	static
	{
		CAPPED = new NetworkContextStatus(0, 0, false);
	}

	final long totalUsage;
	final long breachedLimit;
	final boolean hardCap;

	NetworkContextStatus(long totalUsage, long breachedLimit, boolean hardCap)
	{
		this.totalUsage = totalUsage;
		this.breachedLimit = breachedLimit;
		this.hardCap = hardCap;
	}
}

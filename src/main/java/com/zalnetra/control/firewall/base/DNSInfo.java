/*
 * Holds an array of DNS server addresses, stored as the caller's array without copying, and a
 * multiple-links flag; toString prints both for logging.
 */
package com.zalnetra.control.firewall.base;

import java.net.InetAddress;
import java.util.Arrays;

public final class DNSInfo
{
	public final InetAddress[] dnsServers;
	public final boolean multipleLinks;

	public DNSInfo(final InetAddress[] dnsServers, final boolean multipleLinks)
	{
		this.dnsServers = dnsServers;
		this.multipleLinks = multipleLinks;
	}

	@Override
	public String toString()
	{
		return "DNSInfo [dnsServers=" + Arrays.toString(dnsServers) + ", multipleLinks=" + multipleLinks + "]";
	}
}

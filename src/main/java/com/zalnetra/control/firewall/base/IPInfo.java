/*
 * Holds an IPv4 address array and an IPv6 address array, both stored as passed without copies or
 * checks, and prints both with Arrays.toString for logging.
 */
package com.zalnetra.control.firewall.base;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.Arrays;

public final class IPInfo
{
	public final Inet4Address[] ip4;
	public final Inet6Address[] ip6;

	public IPInfo(final Inet4Address[] ip4, final Inet6Address[] ip6)
	{
		this.ip4 = ip4;
		this.ip6 = ip6;
	}

	@Override
	public String toString()
	{
		return "IPInfo [ip4=" + Arrays.toString(ip4) + ", ip6=" + Arrays.toString(ip6) + "]";
	}
}

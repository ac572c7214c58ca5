/*
 * Tracks the known DNS servers and which one to query next, and moves to the following server when
 * the current one times out. updateServers reconciles the entries with a new address array by
 * marking and then sweeping. pick returns the current server, or null when none are known.
 * lookupTimeout advances the rotation and backs off the timeout that all servers share.
 */
package com.zalnetra.control.firewall.base;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

final class DNSServers
{
	private static final int INITIAL_TIMEOUT = 100;

	private InetAddress[] servers = null;
	private int timeout = INITIAL_TIMEOUT;
	private final ArrayList<DNSServerStats> stats = new ArrayList<DNSServerStats>();
	private int current = 0;

	public String getDNSInfo()
	{
		return stats + " from " + Arrays.toString(servers) + " timeout=" + timeout;
	}

	void updateServers(final InetAddress[] servers)
	{
		// Compares array identity, not contents, so passing the same array instance again is
		// ignored even if its elements changed.
		if (servers == this.servers)
			return;

		for (int i = 0; i < stats.size(); i++)
			stats.get(i).mark = false;

		if (servers != null && servers.length > 0)
		{
			for (int i = 0; i < servers.length; i++)
			{
				final InetAddress adr = servers[i];
				if (adr == null)
					continue;

				boolean found = false;
				for (int j = 0; j < stats.size(); j++)
				{
					final DNSServerStats f = stats.get(j);
					if (f.address.equals(adr))
					{
						f.mark = true;
						found = true;
						break;
					}
				}

				// Null and repeated addresses add no entries; each newly seen server resets the
				// shared timeout to INITIAL_TIMEOUT.
				if (!found)
				{
					final DNSServerStats n = new DNSServerStats(adr);
					stats.add(n);
					timeout = INITIAL_TIMEOUT;
				}
			}
		}

		for (int i = stats.size() - 1; i >= 0; i--)
		{
			final DNSServerStats f = stats.get(i);
			if (!f.mark)
			{
				stats.remove(i);
				// Removals before current shift it down so it keeps the same server; emptying the
				// list leaves current at -1 until servers are added again.
				if (i < current)
					current--;
			}
		}

		if (current < 0 && stats.size() > 0)
			current = 0;

		if (current >= stats.size())
			current = stats.size() - 1;

		this.servers = servers;
	}

	InetAddress pick()
	{
		if (stats.isEmpty())
			return null;
		return stats.get(current).address;
	}

	int getTimeout()
	{
		return timeout;
	}

	void lookupTimeout(final InetAddress server)
	{
		if (stats.isEmpty() || server == null)
			return;
		if (!server.equals(stats.get(current).address))
			return;

		// Wrapping past the last server doubles the timeout, capped at 5000: 100, 200, 400, 800,
		// 1600, 3200, then 5000.
		int c = current + 1;
		if (c >= stats.size())
		{
			c = 0;
			timeout *= 2;
			if (timeout >= 5 * 1000)
				timeout = 5 * 1000;
		}
		current = c;
	}

	private static final class DNSServerStats
	{
		private final InetAddress address;
		private boolean mark;

		public DNSServerStats(final InetAddress address)
		{
			this.address = address;
			this.mark = true;
		}

		@Override
		public String toString()
		{
			return "[" + address + " " + mark + "]";
		}
	}
}

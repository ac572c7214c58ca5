/*
 * Per-host traffic counters, raised by updateTxRxBytes. flushTo adds the totals to the general and
 * per-site counters, then zeroes them and clears blockType. The entry starts allowed and
 * incomplete.
 */
package com.zalnetra.control.firewall.base.datamanager;

import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlush;

public final class SiteUsageStats
{
	public final EncodedServerId host;
	public boolean allowed;
	public boolean incomplete;
	public boolean contextLimitReached;

	int streams;
	int noUseCount;
	GlobalClassification blockType;

	private long txBytes, rxBytes;
	private int txPackets, rxPackets;

	SiteUsageStats(EncodedServerId host)
	{
		this.streams = 0;
		this.noUseCount = 0;
		this.blockType = null;
		this.allowed = true;
		this.contextLimitReached = false;
		this.incomplete = true;
		this.host = host;
	}

	void updateTxRxBytes(long txBytesDelta, int txPacketsDelta, long rxBytesDelta, int rxPacketsDelta)
	{
		this.txBytes += txBytesDelta;
		this.txPackets += txPacketsDelta;
		this.rxBytes += rxBytesDelta;
		this.rxPackets += rxPacketsDelta;
	}

	void flushTo(DataUsageFlush.VPNCounters generalStats, DataUsageFlush.SitesCounters siteDetailsStats)
	{
		// The flush is gated on packet counts, so bytes counted without any packets stay until a
		// later flush that has packets.
		if(txPackets != 0 || rxPackets != 0)
		{
			generalStats.addUsageStats(txPackets, txBytes, rxPackets, rxBytes);
			siteDetailsStats.addSiteUsageStats(host, txBytes, txPackets, rxBytes, rxPackets);
			txBytes = 0;
			txPackets = 0;
			rxBytes = 0;
			rxPackets = 0;
			blockType = null;
		}
	}
	
	@Override
	public String toString()
	{
		return host.toString();
	}
}

/*
 * Counts allowed and blocked DNS queries for one host; flushTo adds both counts to a
 * DataUsageFlush.DNSCounters and then zeroes them, so each flush reports only the queries since
 * the previous one.
 */
package com.zalnetra.control.firewall.base.datamanager;

import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlush;

public final class DNSQueryStats {
	int noUseCount = 0;
	public final EncodedServerId host;

	private int txQueryCountAllowed;
	private int txQueryCountBlocked;

	DNSQueryStats(EncodedServerId host) {
		this.host = host;
	}

	public void incrementQueryCount(boolean blocked) {
		if (blocked) {
			txQueryCountBlocked++;
		} else {
			txQueryCountAllowed++;
		}
	}

	public void flushTo(DataUsageFlush.DNSCounters to) {
		// A host with no new queries adds nothing to the target.
		if (txQueryCountAllowed == 0 && txQueryCountBlocked == 0) {
			return;
		}
		
		to.addDNSQueryStats(host, txQueryCountAllowed, txQueryCountBlocked);
		txQueryCountAllowed = 0;
		txQueryCountBlocked = 0;
	}
}

package com.zalnetra.control.firewall.base.datamanager;

/**
 * Outcome returned by HostClassification.getGlobalClassification().
 */
public enum GlobalClassification {
	ALLOW_IGNORE_CAP,		///explicitly allow without reference to the CAP
	FOLLOW_CAP,				///allow only if CAP is not exceeded.
	/**
	 * Blocks the host whatever the cap state.
	 */
	DENY_ALWAYS
}

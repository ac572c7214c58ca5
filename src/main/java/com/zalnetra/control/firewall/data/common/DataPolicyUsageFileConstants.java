package com.zalnetra.control.firewall.data.common;

/**
 * The value holds the ASCII codes of the characters in its comment.
 */
public final class DataPolicyUsageFileConstants {
	public static final int PU10 = 0x50553130; // PU10
	
	
	/** Utility class, do not construct */
	private DataPolicyUsageFileConstants() {
		// do nothing
	}
}

package com.zalnetra.control.firewall.data.common;

/**
 * Each value is the four ASCII codes of its trailing comment, with the first character in the most
 * significant byte.
 */
public final class DataPolicyFileConstants {
	public static final int USER_CONFIGURATION = 0x63666730; // cfg0
	public static final int CONFIGURATION = 0x63666731; // cfg1
	public static final int DOMAIN_LIST_0 = 0x4e6d3130; // Nm10
	public static final int DOMAIN_LIST_1 = 0x4e6d3131; // Nm11
	public static final int ACCOUNT_ID = 0x61636374; // acct
	public static final int PERIOD_DELTA = 0x446c7448; // DltH
	public static final int IPV4_TREE_0 = 0x49503430; // IP40
	public static final int IPV4_TREE_1 = 0x49503431; // IP41
	public static final int UP10 = 0x55503130; // UP10
	
	public static final int POLICY_DESCRIPTORS_0 = 0x506c4473; // PlDs
	
	
	/** Utility class, do not construct */
	private DataPolicyFileConstants() {
		// do nothing
	}
}

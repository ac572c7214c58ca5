/*
 * Top-level tag IDs, held as two four-byte values and a set of single-byte tag numbers.
 */
package com.zalnetra.control.firewall.data.common;

/**
 * Top level tag IDs.
 */
public final class TopTags {
	public static final int TF2U = 0x54663155; // Tf1U
	public static final int TF20 = 0x546631e1;

	/**
	 * The TAG_ values below each fit in one byte and are all distinct.
	 */
	public static final int TAG_CONFIGURATION        = 0x0a;
	public static final int TAG_DEVICEUSAGE          = 0x02;
	public static final int TAG_DEVICESTATUS         = 0x03;
	public static final int TAG_SITEUPDATE           = 0x09;
	public static final int TAG_MDMCOMMAND           = 0x1e;
	public static final int TAG_BASECONFIGURATION    = 0x7e;
	public static final int TAG_SITEQUERY            = 0x7f;
}

package com.zalnetra.control.firewall.data.common;

/**
 * Values are four ASCII codes packed into an int. Deprecated values stay defined so that no new
 * header reuses their numbers.
 */
public final class DataUsageFileConstants {
	public static final int SERVER_ID_HEADER = 0x486f7374; // Host
	
	@Deprecated
	public static final int _UREH_HEADER = 0x55526548; // UReH
	@Deprecated
	public static final int _UREI_HEADER = 0x55526549; // UReI

	public static final int UREJ_HEADER = 0x55526550; // UReP

	public static final int UREK_HEADER = 0x55526551; // UReQ
	public static final int UREL_HEADER = 0x55526552; // UReR
	public static final int UREM_HEADER = 0x55526553; // UReS
	public static final int UREN_HEADER = 0x55526554; // UReT
	@Deprecated
	public static final int _UREC_HEADER = 0x55526563; // URec

	public static final int UA10 = 0x55413130; // UA10
	public static final int UA11 = 0x55413131; // UA11
	
	@Deprecated
	public static final int _URED_HEADER = 0x55526564;  // URed
	
	public static final int STT0_HEADER = 0x53545430; // STT0
	@Deprecated
	public static final int _STP0_HEADER = 0x53545030; // STP0
	public static final int STP1_HEADER = 0x53545031; // STP1
	
		
	
	/** Utility class, do not construct */
	private DataUsageFileConstants() {
		// do nothing
	}
}

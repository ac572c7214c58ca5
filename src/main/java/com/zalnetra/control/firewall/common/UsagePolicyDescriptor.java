/*
 * Holds the usage policy for one context: network identifiers, security and compliance block
 * counts, period restarts, an optional limit with hard-cap flag, and warning and alarm levels. The
 * full constructor normalizes its inputs and the short constructor fills in defaults. DEFAULT and
 * WIFI contexts always end up with the shared empty identifier array. A null or empty identifier
 * array also maps to that shared array. The getters return the stored values unchanged.
 */
package com.zalnetra.control.firewall.common;

/** 
 * Description of the usage policy in a context
 * 
 */
public final class UsagePolicyDescriptor {
	private final int				contextId;

	public static final int			WIFI			= 1;

	public static final int			DEFAULT			= 0;

	public static final int			DOMESTIC		= 2;

	public static final int			EXTRA_1			= 3;
	public static final int			EXTRA_2			= 4;

	private final long				limit;
	private final boolean			hardCap;
	private final int				warnLevel;
	private final int				extraAlarmLevelStep;

	private static final String[]	NO_NETWORK_IDENTIFIERS	= new String[0];

	private final PeriodRestarts	periodRestarts;

	private final String[]			networkIdentifiers;

	private long					securityBlocks;

	private long					complianceBlocks;

	public UsagePolicyDescriptor(int pContextId, String[] pNetworkIds,
			long pSecurityBlocks, long pComplianceBlocks,
			PeriodRestarts pPeriodRestarts, long pLimit, boolean pHardCap,
			int pWarnLevel, int pExtraAlarmLevelStep) {
		contextId = pContextId;
		// the default and wi-fi contexts carry no network identifiers
		if (contextId == DEFAULT || contextId == WIFI) pNetworkIds = null;
		// Null or empty input maps to the shared NO_NETWORK_IDENTIFIERS instance, so
		// getNetworkIdentifiers never returns null. A non-empty array is stored by reference, not
		// copied.
		networkIdentifiers = (pNetworkIds == null || pNetworkIds.length <= 0 ? NO_NETWORK_IDENTIFIERS
				: pNetworkIds);
		securityBlocks = pSecurityBlocks;
		complianceBlocks = pComplianceBlocks;
		// Fails fast here, unlike the other arguments, because periodRestarts has no fallback
		// value.
		if (pPeriodRestarts == null)
			throw new NullPointerException("periodRestarts");
		periodRestarts = pPeriodRestarts;
		limit = pLimit;
		hardCap = pHardCap;
		warnLevel = pWarnLevel;
		extraAlarmLevelStep = pExtraAlarmLevelStep;
	}

	public UsagePolicyDescriptor(int pContextId) {
		// Defaults are no identifiers and zero block counts. The limit of -1 makes hasLimit false,
		// hard cap is off, and the warn level and alarm step are both -1.
		this(pContextId, null, 0, 0,
				new PeriodRestarts(24 * 4, new int[] { 0 }), -1, false, -1, -1);
	}

	public int getContextId() {
		return contextId;
	}

	public String[] getNetworkIdentifiers() {
		return networkIdentifiers;
	}

	public long getSecurityBlocks() {
		return securityBlocks;
	}

	public long getComplianceBlocks() {
		return complianceBlocks;
	}

	public PeriodRestarts getPeriodRestarts() {
		return periodRestarts;
	}

	public boolean hasLimit() {
		// Any negative limit means unlimited; a limit of 0 still counts as a limit.
		return limit >= 0;
	}

	public long getLimit() {
		return limit;
	}

	public boolean isHardCap() {
		return hardCap;
	}

	public int getWarnLevel() {
		return warnLevel;
	}

	public int getExtraAlarmLevelStep() {
		return extraAlarmLevelStep;
	}

	/**
	 * Returns the same empty instance every time, so callers may test identity against
	 * getNetworkIdentifiers().
	 */
	public static String[] getNoNetworkIdentifiers() {
		return NO_NETWORK_IDENTIFIERS;
	}

}

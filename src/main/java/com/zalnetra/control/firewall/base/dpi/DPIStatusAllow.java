package com.zalnetra.control.firewall.base.dpi;

import com.zalnetra.control.firewall.common.DPIStatus;

/**
 * Final verdicts of inspection; callers receive null instead while the outcome is still
 * undetermined.
 */
public enum DPIStatusAllow implements DPIStatus {
	/**
	 * DPI analysis done - outcome negative.
	 */
	DONE_INVALID {
		@Override public boolean isValid() { return false; }
	},
	
	/**
	 * DPI analysis done - outcome positive.
	 */
	DONE_VALID {
		@Override public boolean isValid() { return true; }
	};
}

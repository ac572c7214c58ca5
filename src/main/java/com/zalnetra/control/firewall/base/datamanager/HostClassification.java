/*
 * Gathers a host's classification bits and its security and compliance category block masks, then
 * folds them into resultFlags in finish. The verdict, completeness and category getters all read
 * the folded state. The order of calls is clear, then the add/set methods, then finish, then the
 * getters. From the comment in getGlobalClassification and the code: 0x1 is security allow, 0x2
 * security deny, 0x4 compliance allow, 0x8 compliance deny, and 0x10 means ignore the cap. The
 * object also carries the host's TLS verification rules, and clear resets everything so the object
 * can be reused.
 */
package com.zalnetra.control.firewall.base.datamanager;

import com.zalnetra.control.firewall.common.ConfigurationFlags;
import com.zalnetra.control.firewall.common.InternalControlType;
import com.zalnetra.control.firewall.common.SitesDescriptor;

public final class HostClassification {
	/**
	 * This high bit records that setCategories ran. finish copies it into resultFlags, where it
	 * marks the result as complete.
	 */
	private static final int CATEGORIES_SET = 0x80000000;

	private int classification;
	private int resultFlags;
	private long securityCategoryBlocks;
	private long complianceCategoryBlocks;
	private SitesDescriptor.TLSVerificationRule[] tlsVerificationRules;

	public void clear() {
		classification = 0;
		securityCategoryBlocks = 0;
		complianceCategoryBlocks = 0;
		resultFlags = 0;
		tlsVerificationRules = null;
	}

	public void addClassification(int classification) {
		this.classification |= classification;
	}

	public void setCategories(long securityCategoryBlocks, long complianceCategoryBlocks) {
		this.classification |= CATEGORIES_SET;
		this.securityCategoryBlocks = securityCategoryBlocks;
		this.complianceCategoryBlocks = complianceCategoryBlocks;
	}

	public void addSecurityCategories(long securityCategoryBlocks) {
		this.securityCategoryBlocks |= securityCategoryBlocks;
	}

	/**
	 * With a global override, every context is folded and the BB masks apply. Otherwise only the
	 * context selected by flags is extracted and the CB masks replace the BB masks. The masked
	 * category sets and the deny bits then feed each other. Example: security blocks 0x6 with a
	 * mask of 0x4 leaves 0x4, which is nonzero, so 0x2 is added to resultFlags. In the other
	 * direction, a context deny bit 0x2 forces bit 1 into the security set.
	 */
	void finish(ConfigurationFlags configFlags, boolean allowGlobalOverride, int flags, long secBBMask, long compBBMask, long secCBMask, long compCBMask) {
		if (allowGlobalOverride) {
			resultFlags = InternalControlType.foldContexts(classification);
		} else {
			resultFlags = InternalControlType.extractContext(classification, flags);
			secBBMask = secCBMask;
			compBBMask = compCBMask;
		}
		resultFlags |= (classification & CATEGORIES_SET);
	
		securityCategoryBlocks &= secBBMask;
		complianceCategoryBlocks &= compBBMask;
		// global deny for security
		if ((resultFlags & 0x2) != 0) {
			securityCategoryBlocks |= 1;
		}
		// global deny for compliance
		if ((resultFlags & 0x8) != 0) {
			complianceCategoryBlocks |= 1;
		}

		if (securityCategoryBlocks != 0) {
			resultFlags |= 0x2;
		}
		if (complianceCategoryBlocks != 0) {
			resultFlags |= 0x8;
		}

	}

	public GlobalClassification getGlobalClassification() {
		// Precedence runs security allow, then security deny, then compliance allow, then
		// compliance deny. Example: resultFlags 0x12 gives DENY_ALWAYS, 0x11 gives
		// ALLOW_IGNORE_CAP, and 0x0 gives FOLLOW_CAP.
		final GlobalClassification cap = (resultFlags & 0x10) != 0 ? GlobalClassification.ALLOW_IGNORE_CAP : GlobalClassification.FOLLOW_CAP;

		// bits: 0x1 allow / 0x2 deny for security, 0x4 allow / 0x8 deny for compliance
		if ((resultFlags & 0x1) != 0) {
			return cap;
		} else if ((resultFlags & 0x2) != 0) {
			return GlobalClassification.DENY_ALWAYS;
		} else if ((resultFlags & 0x4) != 0) {
			return cap;
		} else if ((resultFlags & 0x8) != 0) {
			return GlobalClassification.DENY_ALWAYS;
		}

		return cap;
	}

	/**
	 * Reads resultFlags, so it is meaningful only after finish. A security allow or deny, or
	 * categories having been set, makes the result complete. Compliance bits alone leave it
	 * incomplete.
	 */
	public boolean isIncomplete() {
		if ((resultFlags & 0x1) != 0) {
			return false;
		} else if ((resultFlags & 0x2) != 0) {
			return false;
		} else if ((resultFlags & CATEGORIES_SET) != 0) {
			return false;
		}

		return true;
	}

	public long getSecurityCategoryBlocks() {
		return securityCategoryBlocks;
	}

	public long getComplianceCategoryBlocks() {
		return complianceCategoryBlocks;
	}

	public void setTLSVerificationRules(SitesDescriptor.TLSVerificationRule[] tlsVerificationRules) {
		this.tlsVerificationRules = tlsVerificationRules;
	}

	public SitesDescriptor.TLSVerificationRule[] getTLSVerificationRules() {
		return tlsVerificationRules;
	}

	@Override
	public String toString() {
		// Shows the folded resultFlags, not the raw classification.
		return "ClassificationResult [bb=" + Integer.toHexString(resultFlags) + "]";
	}

}

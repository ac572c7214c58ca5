/*
 * Keeps one network context's traffic and block counters and checks them against a configured data
 * cap. Byte deltas come in through updateTxRxBytes, which adds the estimated tethering and the
 * usage saved earlier in the current restart period before comparing with the limit. Saved usage
 * is rebuilt by calling loadingStart, then loading once per stored record, then loadingEnd;
 * rollUsage moves the live counters into it. changeConfiguration replaces the identifiers, the
 * limit, the hard-cap flag and the restart schedule.
 */
package com.zalnetra.control.firewall.base.datamanager;

import com.zalnetra.control.firewall.common.DynamicSecurityCategories;
import com.zalnetra.control.firewall.common.PeriodsTimeline;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;

import java.util.HashSet;

final class NetworkContext {

    final int contextId;

    private final HashSet<String> networkIdentifiers = new HashSet<>();

    long rxBytes;
    long txBytes;
    long txTethering3;
    long rxTethering3;
    long serverChecks;
    long securityBlocks;
    long c2Blocks;

    /**
     * Long.MAX_VALUE means no limit, since no usage total can reach it.
     */
    private long configLimit = Long.MAX_VALUE;

    private long savedUsage;

    /**
     * The limit in force when the cap was last reported; 0 means not yet breached.
     */
    private long breachedLimit;

    private final ContextRestart restart = new ContextRestart();

    private boolean hardCap = false;

    NetworkContext(final int contextId) {
        this.contextId = contextId;
    }

    boolean isInContext(final String networkIdentifier) {
        // Id 0 matches every network and id 1 matches none. Other ids match an exact identifier
        // or, for identifiers longer than three characters, their first three characters, so
        // "ABCDE" matches a stored "ABC".
        if (contextId == 0) {
            return true;
        }
        if (contextId == 1) {
            return false;
        }
        if (networkIdentifier == null) {
            return false;
        }
        if (networkIdentifiers.contains(networkIdentifier)) {
            return true;
        }
        if (networkIdentifier.length() > 3) {
            if (networkIdentifiers.contains(networkIdentifier.substring(0, 3))) {
                return true;
            }
        }
        return false;
    }

    long getTethering() {
        // Each tethering counter minus three times the matching byte count and a 128 KiB
        // allowance; the larger side is taken, and never below 0. Example: txTethering3 1,000,000
        // and txBytes 200,000 give 1,000,000 - 600,000 - 131,072 = 268,928.
        long t = Math.max(txTethering3 - 3 * txBytes - 128 * 1024L, rxTethering3 - 3 * rxBytes - 128 * 1024L);
        if (t <= 0L) t = 0L;
        return t;
    }

    /**
     * Called when updating the TX and RX byte counts.
     *
     * @param txByteDelta The TX bytes used.
     * @param rxByteDelta The RX bytes used.
     * @return the status when the CAP is first reached, {@code CAPPED} when a hard CAP was already breached, otherwise {@code null}.
     */
    NetworkContextStatus updateTxRxBytes(final long txByteDelta, final long rxByteDelta) {
        txBytes += txByteDelta;
        rxBytes += rxByteDelta;
        final long usage = txBytes + rxBytes + getTethering() + savedUsage;
        if (usage >= configLimit) {
            // CAP reached
            if (breachedLimit >= configLimit) {
                if (hardCap) {
                    return NetworkContextStatus.CAPPED;   // Once the CAP has been broken, we report it only if the cap is supposed to be hard
                }
                else {
                    return null;
                }
            }
            breachedLimit = configLimit;
            return new NetworkContextStatus(usage, configLimit, hardCap);
        }
        return null;
    }

    void updateServerChecks() {
        serverChecks += 1L;
    }

    void updateSecurityBlocks(final long securityReason) {
        securityBlocks += 1L;
        // A C2_SERVER reason additionally counts toward c2Blocks.
        if ((securityReason & DynamicSecurityCategories.C2_SERVER) != 0L) {
            c2Blocks += 1L;
        }
    }

    void rollUsage() {
        // Folds current usage into savedUsage so the total survives the reset; breachedLimit is
        // kept, so a cap already reported is not reported again.
        savedUsage += txBytes + rxBytes + getTethering();
        txBytes = rxBytes = 0L;
        txTethering3 = 0;
        rxTethering3 = 0;
        serverChecks = 0;
        securityBlocks = 0;
        c2Blocks = 0;
    }

    boolean isCapped() {
        final long usage = txBytes + rxBytes + getTethering() + savedUsage;
        return usage >= configLimit;
    }

    boolean isBreached() {
        // True after any breach, even if the limit has since been changed or removed.
        return breachedLimit != 0L;
    }

    void loadingStart() {
        savedUsage = 0;
        breachedLimit = 0;
    }

    void loading(final int periodId, final long usage, final long breach) {
        // Records from periods outside the current restart period are ignored; loadingStart has to
        // run first, because this only adds to savedUsage.
        if (!restart.isInCurrentRestart(periodId)) {
            return;
        }
        savedUsage += usage;
        if (breachedLimit < breach) {
            breachedLimit = breach;
        }
    }

    /**
     * Returns true only when periodId falls outside the current restart period, in which case the
     * period is recomputed; savedUsage and breachedLimit are left unchanged.
     */
    boolean changePeriodId(final int periodId) {
        if (restart.isInCurrentRestart(periodId)) {
            return false;
        }

        restart.recompute(periodId);
        return true;
    }

    void loadingEnd() {}

    void activate() {

    }

    boolean changeConfiguration(final boolean maxCapOverride, final UsagePolicyDescriptor descriptor) {
        // A null descriptor clears the identifiers and the limit and falls back to the default
        // monthly restart timeline.
        if (descriptor == null) {
            networkIdentifiers.clear();
            configLimit = Long.MAX_VALUE;
            hardCap = false;
            restart.reset(PeriodsTimeline.DEFAULT_MONTH_TIMELINE);

            return true;
        }
        final String[] identifiers = descriptor.getNetworkIdentifiers();
        networkIdentifiers.clear();
        for (final String identifier: identifiers) {
            networkIdentifiers.add(identifier);
        }
        configLimit = Long.MAX_VALUE;
        hardCap = false;
        if (descriptor.hasLimit()) {
            configLimit = descriptor.getLimit();
            // A cap is hard only if the descriptor asks for it and maxCapOverride is also true.
            hardCap = maxCapOverride && descriptor.isHardCap();
        }
        restart.reset(descriptor.getPeriodRestarts());
        return true;
    }
}

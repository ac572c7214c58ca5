/*
 * Finds the restart window containing a period id, from a configured list of restart period ids. A
 * window is the half-open span from one restart to the next. Outside the configured list, restarts
 * are extrapolated every configBaseRestartIncrement periods. reset must be followed by recompute
 * before isInCurrentRestart reflects the new configuration.
 */
package com.zalnetra.control.firewall.base.datamanager;

import com.zalnetra.control.firewall.common.PeriodRestarts;

/** Context restart support.
 *
 */

final class ContextRestart {
    private static final int[] ZERO_RESTART = { 0 };

    private int startPeriodId = 0;
    private int nextRestartPeriodId = 0;
    private int[] configRestarts = ZERO_RESTART;
    private int configBaseRestartIncrement = 24 * 4;

    public ContextRestart () {

    }

    /**
     * A null argument keeps the previous configuration. The restart list is assumed ascending, and
     * the increment must be positive or recompute divides by zero.
     */
    public void reset(PeriodRestarts pr) {
        if (pr == null) {
            return;
        }

        if (pr.getRestarts() != null) {
            configRestarts = pr.getRestarts();
        } else {
            configRestarts = ZERO_RESTART;
        }
        configBaseRestartIncrement = pr.getBaseRestartIncrement();
    }


    public void recompute(int periodId) {
        int first = (configRestarts != null && configRestarts.length > 0) ? configRestarts[0] : 0;
        startPeriodId = first;

        int i = 1;
        while (i < configRestarts.length) {
            nextRestartPeriodId = configRestarts[i];
            // Example: with restarts {100, 300} and periodId 150, the loop stops here with window
            // [100, 300).
            if (periodId >= startPeriodId && periodId < nextRestartPeriodId) {
                break; // <- there will be either a configured start or one that we compute below
            }
            ++i;
            startPeriodId = nextRestartPeriodId;
        }
        if (i >= configRestarts.length) {
            int base;
            int n;
            if (periodId < first) {
                base = first;
                // Example: with restarts {100, 300} and periodId 10, n = (-89 / 96) - 1 = -1, so
                // the window is [4, 100).
                n = ((periodId - base + 1) / configBaseRestartIncrement) - 1;
                startPeriodId = base + (n * configBaseRestartIncrement);
            } else {
                base = configRestarts[configRestarts.length - 1];
                n = (periodId - base) / configBaseRestartIncrement;
                startPeriodId = base + (n * configBaseRestartIncrement);
            }
            nextRestartPeriodId = startPeriodId + configBaseRestartIncrement;
        }
    }

    public boolean isInCurrentRestart(int periodId) {
        return (periodId >= startPeriodId && periodId < nextRestartPeriodId);
    }

    public int getStartPeriodId() {
        return startPeriodId;
    }

    public int getNextStartPeriodId() {
        return nextRestartPeriodId;
    }
}

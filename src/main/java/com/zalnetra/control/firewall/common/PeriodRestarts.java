package com.zalnetra.control.firewall.common;

import java.util.Arrays;

/**
 * Holds ascending restart period IDs. Indexes before or after the array are extrapolated by
 * baseRestartIncrement.
 */
public class PeriodRestarts
{
    public static final int DAY_BASE_RESTART_INCREMENT   = 24 * 60 / 15;
    /**
     * 30.4375 is 365.25 / 12, giving 2922 periods: an average month, not a calendar one.
     */
    public static final int MONTH_BASE_RESTART_INCREMENT =      (int)(30.4375 * 24 * 60 / 15);

    final int baseRestartIncrement;
    final int[] restarts;

    public PeriodRestarts(int baseRestartIncrement, int[] restarts)
    {
        // A null array becomes {0}. A given array is kept as is, not copied, and getRestarts hands
        // out that same array.
        if (restarts == null)
        {
            restarts = new int[1];
        }

        this.baseRestartIncrement = baseRestartIncrement;
        this.restarts             = restarts;
    }

    public int getBaseRestartIncrement()
    {
        return this.baseRestartIncrement;
    }


    public int[] getRestarts()
    {
        return this.restarts;
    }

    /**
     * Finds the start index of a custom period. For the day interval of {@value #DAY_BASE_RESTART_INCREMENT}
     * pass 0, 96, or any number whose remainder of division by {@value #DAY_BASE_RESTART_INCREMENT}
     * equals to the remainder of division of the first day restart of the source timeline.
     * <p>
     * The number of the current day (or any other period) is assumed to equal:
     * <p>
     * {@code (periodId - timeline.getStartPeriodId(timeline.getStartIndex(periodId))) / periodLength}
     *
     * @param periodId the period ID.
     *
     * @return the period index.
     */
    public int getStartIndex(int periodId)
    {
        final int firstRestart = this.restarts[0];

        int i = 0;
        int prev = firstRestart;
        // Scans neighbouring pairs, so the values must ascend. A periodId equal to the last
        // restart falls through to the extrapolation below.
        while (++i < this.restarts.length)
        {
            int next = this.restarts[i];
            if ((periodId >= prev) && (periodId < next))
            {
                return i - 1;
            }
            prev = next;
        }

        int result;
        if (periodId < firstRestart)
        {
            // We're already at the beginning of the history
            result = (periodId - firstRestart + 1) / this.baseRestartIncrement;
        }
        else
        {
            // We're already at the end of the history
            result = this.restarts.length +
                (periodId - this.restarts[this.restarts.length - 1]) / this.baseRestartIncrement;
        }
        return result - 1;
    }

    public boolean hasDefiniteStartPeriodId(int dayIndex)
    {
        // True only for indexes backed by the array; every other index is extrapolated.
        if (dayIndex < 0)
        {
            return false;
        }
        else if (dayIndex < this.restarts.length)
        {
            return true;
        }
        return false;
    }

    public int getStartPeriodId(int d)
    {
        if (d < 0)
        {
            return this.restarts[0] + d * this.baseRestartIncrement;
        }
        else if (d >= this.restarts.length)
        {
            return this.restarts[this.restarts.length - 1] +
                (d - this.restarts.length + 1) * this.baseRestartIncrement;
        }
        return this.restarts[d];
    }

    @Override
    public int hashCode()
    {
        return this.baseRestartIncrement * 31 + Arrays.hashCode(this.restarts);
    }

    @Override
    public boolean equals(Object o)
    {
        if ((o instanceof PeriodRestarts) == false)
        {
            return  false;
        }
        PeriodRestarts prs = (PeriodRestarts)o;
        return (this.baseRestartIncrement == prs.baseRestartIncrement) &&
               (Arrays.equals(this.restarts, prs.restarts));
    }
}

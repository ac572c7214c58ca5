/*
 * Converts between millisecond timestamps and period IDs, where each period is a fixed 15-minute
 * slot counted from the epoch.
 */
package com.zalnetra.control.firewall.common;

import java.util.Date;

public final class PeriodId
{
    private static final long BASE_PERIOD_LENGTH = 15 * 60 * 1000;

    private PeriodId(){}

    public static int getPeriodId(long msTs)
    {
        // Truncating division maps any time within a slot to that slot, e.g. 1799999 ms gives 1.
        return (int) (msTs / BASE_PERIOD_LENGTH);
    }


    public static void main(String[] args)
    {
        System.out.println(getPeriodStart(1745812));
        System.out.println(new Date(getPeriodStart(1745812)));

        System.out.println(getPeriodStart(1745738));
        System.out.println(new Date(getPeriodStart(1745738)));

    }

    public static long getPeriodEndFromStart(long start)
    {
        return start + BASE_PERIOD_LENGTH;
    }

    public static long getPeriodStart(int periodId)
    {
        // The int is widened to long before multiplying, so large IDs do not overflow.
        return periodId * BASE_PERIOD_LENGTH;
    }

}

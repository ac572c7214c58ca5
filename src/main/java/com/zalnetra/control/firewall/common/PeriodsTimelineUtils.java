/*
 * Builds timelines and restart arrays from java.time values, measured in PeriodId slots.
 */
package com.zalnetra.control.firewall.common;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;

public class PeriodsTimelineUtils
{
    public static PeriodsTimeline create(LocalDateTime ldt, int baseRestartIncrement, int[] restarts)
    {
        return new PeriodsTimeline(ldt.getYear(), ldt.getMonth().getValue(), ldt.getDayOfMonth(), ldt.getHour(), ldt.getMinute(), baseRestartIncrement, restarts);
    }

    /**
     * Each entry is the period holding the same wall-clock time on consecutive days in the zone.
     * Across a daylight-saving change the step therefore differs from 96.
     */
    public static int[] createDayStarts(ZonedDateTime zdt, int daysCount)
    {
        final int[] res = new int[daysCount];
        for (int i = 0; i < daysCount; i++)
        {
            res[i] = PeriodId.getPeriodId(zdt.toEpochSecond() * 1000);
            zdt = zdt.plusDays(1);
        }
        return res;
    }

    /**
     * Each step adds a month to the previous result. Because plusMonths clamps the day, an origin
     * on the 31st of January gives the 29th in a leap February and stays on the 29th afterwards.
     */
    public static int[] createMonthStarts(ZonedDateTime zdt, int monthsCount)
    {
        final int[] res = new int[monthsCount];
        for (int i = 0; i < monthsCount; i++)
        {
            res[i] = PeriodId.getPeriodId(zdt.toEpochSecond() * 1000);
            zdt = zdt.plusMonths(1);
        }
        return res;
    }
}

/*
 * Builds a table of per-day start period IDs for the month that holds a given period ID. It
 * combines a month timeline with a day restart timeline. set finds the month on the month timeline
 * and takes the table size from that month's real calendar length. It then gets the matching day
 * index from findDayIndexForCurrentMonthStart and walks forward from it. The results stay in the
 * public fields until the next set call.
 */
package com.zalnetra.control.firewall.common;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class MonthDaysCalculator
{
    /**
     * One period ID for each calendar day, with index 0 as the first day; null until set runs.
     */
    public int[] dayStarts;
    public int dayInCalendarMonthForCompanyMonthStart;
    public int hourInDayForCompanyDayStart;

    public MonthDaysCalculator()
    {

    }

    public void set(PeriodsTimeline mt, PeriodRestarts companyMt, int currentPeriodId)
    {
        final int currentMonthStartIndex = mt.getStartIndex(currentPeriodId),
                  currentMonthStartPeriodId = mt.getStartPeriodId(currentMonthStartIndex);

        final int currentMonthLastDayStartPeriodId = mt.getStartPeriodId(currentMonthStartIndex + 1);

        final GregorianCalendar cal = new GregorianCalendar();
        cal.set(mt.getYear(), mt.getMonth() - 1, mt.getDay(), mt.getHour(), mt.getMinute(), 0);
        // Calendar months are 0-based, hence the minus one above; adding the month index to an
        // origin in January with index 1 lands in February, giving 28 or 29 days.
        cal.add(Calendar.MONTH, currentMonthStartIndex);
        final int calendarMonthDaysCount = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Stores the day of month used to find the company month start.
        this.dayInCalendarMonthForCompanyMonthStart = mt.getDay();
        this.hourInDayForCompanyDayStart = mt.getHour();

        // A day restarts on (possibly a random) hour within a day (period). Find day start
        // for the current month start day as restart period ID.
        final int currentMonthStartDayIndexForCompanyMonthStart =
            this.findDayIndexForCurrentMonthStart(companyMt, currentPeriodId, currentMonthStartPeriodId);

        // Initialize daily restart periods.
        this.dayStarts = new int[calendarMonthDaysCount];

        int dayStartPeriodId = currentMonthStartPeriodId;
        for (int i = 0; i < this.dayStarts.length; i++)
        {
            // A known day restart is used when there is one. Past the end of the day timeline,
            // each day is the previous start plus 96. E.g. restarts {1753156, 1753252} from index
            // 0 give 1753156, 1753252, 1753348.
            if (companyMt.hasDefiniteStartPeriodId(i + currentMonthStartDayIndexForCompanyMonthStart))
            {
                dayStartPeriodId =
                    companyMt.getStartPeriodId(i + currentMonthStartDayIndexForCompanyMonthStart);
            }

            this.dayStarts[i] = dayStartPeriodId;
            dayStartPeriodId += PeriodRestarts.DAY_BASE_RESTART_INCREMENT;
        }
    }

    /**
     * Walks day indexes from the day that holds currentPeriodId toward the month start. It stops
     * on the first day start within 12 periods of it, or on the first one that crosses it. E.g.
     * with restarts {1753156, 1753252}, month start 1753152 and day index 1, index 1 is 100 away,
     * so it steps back to index 0 (4 away) and returns 0.
     */
    static int findDayIndexForCurrentMonthStart(
        PeriodRestarts companyPpt, int currentPeriodId, int currentMonthStartPeriodId)
    {
        final int currentDayIndex = companyPpt.getStartIndex(currentPeriodId);

        int closestToMonthStartDailyPeriodId = companyPpt.getStartPeriodId(currentDayIndex),
            currentDayOffsetFromMonthStart = currentDayIndex;

        if (closestToMonthStartDailyPeriodId >= currentMonthStartPeriodId)
        {
            // Go to the dawn of the historic time if we have to.
            while ((Math.abs(closestToMonthStartDailyPeriodId - currentMonthStartPeriodId) > 12) &&
                    (closestToMonthStartDailyPeriodId >= currentMonthStartPeriodId))
            {
                closestToMonthStartDailyPeriodId = companyPpt.getStartPeriodId(--currentDayOffsetFromMonthStart);
            }
        }
        else
        {
            // Go to future if we have to.
            while ((Math.abs(closestToMonthStartDailyPeriodId - currentMonthStartPeriodId) > 12) &&
                    (closestToMonthStartDailyPeriodId <= currentMonthStartPeriodId))
            {
                closestToMonthStartDailyPeriodId = companyPpt.getStartPeriodId(++currentDayOffsetFromMonthStart);
            }
        }

        return currentDayOffsetFromMonthStart;
    }
}

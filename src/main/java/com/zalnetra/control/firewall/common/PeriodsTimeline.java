/*
 * A restart timeline that also records the calendar date and time of its origin.
 * MonthDaysCalculator uses that origin to find real month lengths. The two shared instances each
 * have two explicit restarts and extrapolate beyond them by their base increment.
 */
package com.zalnetra.control.firewall.common;

import java.util.Arrays;

public final class PeriodsTimeline extends PeriodRestarts
{
    /**
     * The gaps from the first ID are 2976 periods (31 days of 96) and 96 periods (one day).
     */
    private static final int JAN_1ST_2020_PERIOD_ID   = 1753152;
    private static final int FEB_1ST_2020_PERIOD_ID   = 1756128;
    private static final int JAN_2ND_2020_PERIOD_ID   = 1753248;

    /**
     * Month starts past the second explicit one are spaced by the 2922-period average rather than
     * by real month lengths.
     */
    public static final PeriodsTimeline DEFAULT_MONTH_TIMELINE =
        new PeriodsTimeline(2020, 1, 1, 0, 0,
            PeriodRestarts.MONTH_BASE_RESTART_INCREMENT,
            new int[] {JAN_1ST_2020_PERIOD_ID, FEB_1ST_2020_PERIOD_ID});

    public static final PeriodsTimeline DEFAULT_DAY_TIMELINE =
            new PeriodsTimeline(2020, 1, 1, 0, 0,
                    PeriodRestarts.DAY_BASE_RESTART_INCREMENT,
                    new int[] {JAN_1ST_2020_PERIOD_ID, JAN_2ND_2020_PERIOD_ID});

    final int year, month, day, hour, minute;

    /**
     * Origin values are stored unchecked; month and day are 1-based, and a null restarts array
     * becomes a single restart at period 0 in the superclass.
     */
    public PeriodsTimeline(int y, int m, int d, int h, int min, int baseRestartIncrement, int[] restarts)
    {
        super(baseRestartIncrement, restarts);

        this.year = y;
        this.month = m;
        this.day = d;
        this.hour = h;
        this.minute = min;
    }

    /**
     * Returns the year.
     *
     * @return the year.
     */
    public int getYear() {
        return year;
    }

    /**
     * Returns the month (starting from 1).
     *
     * @return the month.
     */
    public int getMonth() {
        return month;
    }

    /**
     * Return the day (starting from 1).
     *
     * @return the day.
     */
    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Also compares the origin. The inherited hashCode uses only the increment and restarts, so
     * timelines equal here still hash equally.
     */
    @Override
    public boolean equals(Object o)
    {
        if ((o instanceof PeriodsTimeline) == false)
        {
            return  false;
        }

        PeriodsTimeline that = (PeriodsTimeline)o;
        return this.minute == that.minute &&
                this.hour == that.hour &&
                this.day == that.day &&
                this.month == that.month &&
                this.year == that.year &&
                this.baseRestartIncrement == that.baseRestartIncrement &&
                Arrays.equals(this.restarts, that.restarts);
    }


}

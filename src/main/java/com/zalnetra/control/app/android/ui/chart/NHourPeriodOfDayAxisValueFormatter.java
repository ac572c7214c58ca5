/*
 * Labels x values as hour-of-day strings, where each value counts fixed-length periods from a
 * starting hour.
 */
package com.zalnetra.control.app.android.ui.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class NHourPeriodOfDayAxisValueFormatter implements IAxisValueFormatter {
    private int daystarthour;

    private int periodLengthInHours;

    public NHourPeriodOfDayAxisValueFormatter(int daystarthour, int periodLengthInHours) {
        this.daystarthour = daystarthour;

        this.periodLengthInHours = periodLengthInHours;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // The value is truncated to a period index. With a start hour of 6 and 3-hour periods, a
        // value of 2.7 gives index 2, hour 12 and the label "12:00".
        int periodStartingHour = ((int) value) * periodLengthInHours;

        // Hours past midnight wrap around: a start hour of 21 and a value of 1 give "0:00".
        int timeOfDay = (daystarthour + periodStartingHour) % 24;

        return timeOfDay + ":00";
    }
}

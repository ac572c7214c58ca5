package com.zalnetra.control.app.android.ui.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

public class NumberedDayOfMonthAxisValueFormatter implements IAxisValueFormatter {
    private final int numberOfDaysInThisMonth;

    public NumberedDayOfMonthAxisValueFormatter(int numberOfDaysInThisMonth) {
        this.numberOfDaysInThisMonth = numberOfDaysInThisMonth;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // For example, with 31 days a value of 33 is labelled "2", while values up to 31 keep
        // their own number.
        int dayOfMonth = (int) value;
        // dayOfMonth int can go from 1 to the number of days in the month, but the plots are
        // 2 months "zoomed in", so they go from 1 to ((2 * numberOfDaysInThisMonth) - X).
        // For labeling purposes any day from 1 to numberOfDaysInThisMonth should be just its
        // day number, but anything more should be its day number from the 2nd month.
        if (value > numberOfDaysInThisMonth) {
            dayOfMonth = dayOfMonth - numberOfDaysInThisMonth;
        }

        // The default locale is used, so the digits follow the device's locale.
        return String.format(Locale.getDefault(), "%d", dayOfMonth);
    }
}

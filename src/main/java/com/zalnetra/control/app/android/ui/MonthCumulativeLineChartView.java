/*
 * Shows cumulative usage over the cycle as a line chart. The constructor inflates the layout and
 * installs a 31-point all-zero line under a day-number axis as a placeholder. update turns the
 * daily usage of either the domestic or the international series into a running total and replaces
 * the line with it. It then rebuilds the X axis for numberOfPeriods, sets the Y axis with the
 * monthly limit and animates. The static axis helpers of the bar chart class are reused here for a
 * line chart.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.ui.chart.DataUsageBarChart;
import com.zalnetra.control.app.android.ui.chart.DataUsageLineChart;
import com.zalnetra.control.app.android.ui.chart.DataUsageLineData;
import com.zalnetra.control.app.android.ui.chart.DataUsageLineDataSet;
import com.zalnetra.control.app.android.ui.chart.NumberedDayOfMonthAxisValueFormatter;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.LineDataSet;

public class MonthCumulativeLineChartView extends FrameLayout {

    private static final int DEFAULT_COMPANY_MONTH_PERIOD_IN_DAYS = 31;
    private static final int CHART_ANIMATION_DURATION = 3000;
    private static final int NUMBER_OF_Y_AXIS_LABELS = 3;

    private final DataUsageLineChart lineChart;

    public MonthCumulativeLineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthCumulativeLineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.view_status_line_chart, this, true);

        DataUsageLineChart chart = root.findViewById(R.id.status_line_chart);
        lineChart = chart;

        // Days of the month are numbered from 1
        int[] xValues = new int[DEFAULT_COMPANY_MONTH_PERIOD_IN_DAYS];
        for (int i = 0; i < xValues.length; i++) {
            xValues[i] = i + 1;
        }

        LineDataSet lineDataSet = DataUsageLineDataSet.createAllZeroDataSet(xValues,
                getResources().getString(R.string.this_company_months_cumulative_usage), R.color.zalnetraDomestic);
        DataUsageLineData lineData = new DataUsageLineData(lineDataSet);
        chart.setData(lineData);

        DataUsageBarChart.setupXAxis(chart, lineData.getMinXAxisValue(), lineData.getMaxXAxisValue(),
                new NumberedDayOfMonthAxisValueFormatter(DEFAULT_COMPANY_MONTH_PERIOD_IN_DAYS));

        DataUsageBarChart.setupInitialYAxis(chart);
    }

    /**
     * x values and running totals take their length from domesticDailyUsages, and usages[i] is
     * read for each of those indices, so when isDomestic is false internationalDailyUsages must be
     * at least that long.
     */
    public void update(int minPeriodId, int numberOfPeriods, long monthlyLimit,
                              boolean isDomestic, long[] domesticDailyUsages, long[] internationalDailyUsages) {

        long totalBytes = 0;

        int[] xValues = new int[domesticDailyUsages.length];
        long[] cumulativeUsages = new long[domesticDailyUsages.length];

        for (int i = 0; i < xValues.length; i++) {
            xValues[i] = minPeriodId + i;
            // The series is picked on every pass, and only the selected one adds to the total.
            long[] usages = isDomestic ? domesticDailyUsages : internationalDailyUsages;
            totalBytes += usages[i];
            // Each point holds the total up to and including that day; for example daily values
            // 100, 50, 0 and 25 give 100, 150, 150 and 175.
            cumulativeUsages[i] = totalBytes;
        }

        // The line takes zone colour 2 whatever isDomestic is.
        LineDataSet lineDataSet = DataUsageLineDataSet.createDataSet(xValues, cumulativeUsages,
                getResources().getString(R.string.this_company_months_cumulative_usage),
                DataUsageBarChart.getZoneColor(2));

        DataUsageLineData lineData = new DataUsageLineData(lineDataSet);
        lineChart.setData(lineData);

        DataUsageBarChart.setupXAxis(lineChart, lineData.getMinXAxisValue(), lineData.getMaxXAxisValue(),
                new NumberedDayOfMonthAxisValueFormatter(numberOfPeriods));

        // monthlyLimit is used both to work out the axis top and by updateYAxis itself.
        DataUsageBarChart.updateYAxis(lineChart, NUMBER_OF_Y_AXIS_LABELS, lineData.getMaxYValueOrLimit(monthlyLimit),
                monthlyLimit);

        // Both axes animate over 3000 ms with the same ease-in-out curve.
        lineChart.animateXY(CHART_ANIMATION_DURATION, CHART_ANIMATION_DURATION, Easing.EasingOption.EaseInOutQuad,
                Easing.EasingOption.EaseInOutQuad);
    }


}

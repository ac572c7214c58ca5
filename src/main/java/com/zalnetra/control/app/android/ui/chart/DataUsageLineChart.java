/*
 * A line chart view that takes the bar chart's shared styling on construction: no description,
 * right axis, legend or touch.
 */
package com.zalnetra.control.app.android.ui.chart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;

public class DataUsageLineChart extends LineChart {
    public DataUsageLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        DataUsageBarChart.applyZalnetraStyling(this);
    }
}

/*
 * Static helpers style MPAndroidChart bar and line charts for data usage, and both chart views
 * share them. Construction applies the common styling. Callers then set the x range and formatter
 * and call setupInitialYAxis to reset the left axis. Once the data is known, updateYAxis sets the
 * label count and maximum, and for line charts it also adds a limit line. Zone indices map to
 * colour resources for stacked bars.
 */
package com.zalnetra.control.app.android.ui.chart;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.foundation.DataUnitsConverter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class DataUsageBarChart extends BarChart {
    public static final DataUnitsConverter DEFAULT_DATA_UNITS_CONVERTER = new DataUnitsConverter();

    public DataUsageBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyZalnetraStyling(this);
    }

    // Styling which applies to both bar and line charts

    public static void applyZalnetraStyling(BarLineChartBase chart) {
        // Replacing the default description with empty text means no description is drawn. With
        // the right axis and legend off, only the left and bottom axes show labels.
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);

        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);

        // Some extra space to display lower axis label
        chart.setExtraBottomOffset(8);

        // Touch is off, so the chart cannot be zoomed, dragged or highlighted.
        chart.setTouchEnabled(false);
    }

    // X Axis setup

    public static void setupXAxis(BarLineChartBase chart, float xAxisMinValue, float xAxisMaxValue, IAxisValueFormatter xAxisValueFormatter) {
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(ContextCompat.getColor(chart.getContext(), R.color.colorBlack));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // A granularity of 1 keeps labels on whole x values, which the day and hour formatters
        // truncate to int.
        xAxis.setGranularity(1f);

        xAxis.setAxisMinValue(xAxisMinValue);
        xAxis.setAxisMaxValue(xAxisMaxValue);

        xAxis.setValueFormatter(xAxisValueFormatter);
    }

    // Y Axis setup

    public static void setupInitialYAxis(BarLineChartBase chart) {
        DataUsageAxisValueFormatter dataUsageAxisValueFormatter = new DataUsageAxisValueFormatter(DEFAULT_DATA_UNITS_CONVERTER, chart.getContext());

        // Setup left axis and remove any previous settings and limit lines
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setTextSize(10f);
        leftAxis.setTextColor(ContextCompat.getColor(chart.getContext(), R.color.colorBlack));
        // Forcing the count places exactly three evenly spaced labels from the minimum to the
        // maximum.
        leftAxis.setLabelCount(3, true);

        leftAxis.setAxisMinValue(0);
        leftAxis.setAxisMaxValue(2.1474836E9f);

        leftAxis.setValueFormatter(dataUsageAxisValueFormatter);

        // A limit line left by an earlier line-chart updateYAxis call is cleared here, so it does
        // not carry over.
        leftAxis.removeAllLimitLines();
    }

    /**
     * Sets only the label count and maximum and leaves limit lines as they are. A
     * DataUsageLineChart passed with three arguments also lands here.
     */
    public static void updateYAxis(BarLineChartBase chart, int labelCount, float yAxisMaxValue) {
        YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setLabelCount(labelCount, true);
        leftAxis.setAxisMaxValue(yAxisMaxValue);
    }

    /**
     * Passing a maximum from getMaxYValueOrLimit(limitBytes) keeps the limit line at or below the
     * top of the axis.
     */
    public static void updateYAxis(DataUsageLineChart chart, int labelCount, float yAxisMaxValue, long limitBytes) {
        YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setLabelCount(labelCount, true);
        leftAxis.setAxisMaxValue(yAxisMaxValue);

        // Add data limit line
        leftAxis.removeAllLimitLines();
        // Old lines were just removed, so each call leaves one limit line, placed at the byte
        // limit converted to float.
        LimitLine dataLimitBytesLine = new LimitLine(limitBytes);

        dataLimitBytesLine.setLineWidth(2f);
        dataLimitBytesLine.setLineColor(ContextCompat.getColor(chart.getContext(), R.color.zalnetraGreyBlue));
        dataLimitBytesLine.setTextSize(12f);
        dataLimitBytesLine.setTextColor(ContextCompat.getColor(chart.getContext(), R.color.zalnetraGreyBlue));
        leftAxis.addLimitLine(dataLimitBytesLine);
    }

    /** Maps a zone index to its colour resource */

    public static int getZoneColor(int zoneIndex) {
        // Any index other than 0, 3 or 4, including 1, 2 and negatives, falls to the domestic
        // colour. The result is a resource id, not a resolved colour.
        switch (zoneIndex) {
            case 0:
                return R.color.zalnetraRoamingROW;
            case 3:
                return R.color.zalnetraRoaming1;
            case 4:
                return R.color.zalnetraRoaming2;
            default:
                return R.color.zalnetraDomestic;
        }
    }
}

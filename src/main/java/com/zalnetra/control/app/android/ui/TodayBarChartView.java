/*
 * Frame holding a bar chart of today's data usage in 3-hour periods. The constructor inflates the
 * chart and fills it with 8 all-zero bars so the axes exist before any data arrives. update()
 * replaces that with a stacked per-zone data set, shifts the x labels by firstPeriod, rescales the
 * y axis to the tallest stack and animates. When the chart's maximum is 0, it clears the chart so
 * the no-data message shows.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.ui.chart.DataUsageBarChart;
import com.zalnetra.control.app.android.ui.chart.DataUsageBarData;
import com.zalnetra.control.app.android.ui.chart.DataUsageBarDataSet;
import com.zalnetra.control.app.android.ui.chart.NHourPeriodOfDayAxisValueFormatter;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;

/**
 * A view displaying today's usage bar chart.
 * Usage: Information is passed in with {@code #update}.
 */
public class TodayBarChartView extends FrameLayout {

    // shared code for bar chart layout
    private static final float CHART_BAR_WIDTH = 0.25F;
    /**
     * 3-hour periods times 8 periods cover 24 hours.
     */
    private static final int PERIOD_LENGTH_IN_HOURS = 3;
    private static final int DEFAULT_PERIODS_IN_COMPANY_DAY = 8; // 24 / PERIOD_LENGTH_IN_HOURS
    /**
     * In milliseconds, used for both axes of animateXY.
     */
    private static final int CHART_ANIMATION_DURATION = 3000; // 3 seconds

    /**
     * Number of y labels passed to updateYAxis.
     */
    private static final int NUMBER_OF_Y_AXIS_LABELS = 6;

    private final DataUsageBarChart barChart;

    public TodayBarChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TodayBarChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        barChart = (DataUsageBarChart) inflater
                .inflate(R.layout.view_usage_today_bar_chart, this, true)
                .findViewById(R.id.usage_today_bar_chart);

        // The x positions are 0 to 7, one for each placeholder period.
        int[] initIndices = new int[DEFAULT_PERIODS_IN_COMPANY_DAY];
        for (int ii = 0; ii < initIndices.length; ii++) {
            initIndices[ii] = ii;
        }
        // The placeholder set uses one colour; update() switches to the zone colours.
        BarDataSet usageDataSet = DataUsageBarDataSet.createAllZeroDataSet(initIndices,
                getResources().getString(R.string.day_usage_chart_todays_usage),
                getContext().getResources().getColor(R.color.zalnetraDomestic));

        DataUsageBarData dataUsageBarData = new DataUsageBarData(new IBarDataSet[]{usageDataSet});
        barChart.setData(dataUsageBarData);

        DataUsageBarChart.setupXAxis(barChart, dataUsageBarData.getMinXAxisValue(), dataUsageBarData.getMaxXAxisValue(), new NHourPeriodOfDayAxisValueFormatter(0, PERIOD_LENGTH_IN_HOURS));
        DataUsageBarChart.setupInitialYAxis(barChart);
    }

    /**
     * The bar count comes from the length of the first row of values, so values needs at least one
     * row. For example, a first row of length 5 gives bars at x 0 to 4.
     */
    public void update(int firstPeriod, VPNData.PolicyZonesData policyZonesData) {
        int xValuesCount = policyZonesData.values[0].length;
        int[] xValues = new int[xValuesCount];
        for (int ii = 0; ii < xValues.length; ii++) {
            xValues[ii] = ii;
        }

        ArrayList<Integer> colors = DataUsageBarDataSet.getZonesColors(getContext());

        BarDataSet usageDataSet = DataUsageBarDataSet.createZonesDataSet(xValues,
                policyZonesData,
                getResources().getString(R.string.day_usage_chart_todays_usage),
                colors);
        // The custom bar width is applied only here; the placeholder data in the constructor uses
        // DataUsageBarData's default width.
        DataUsageBarData dataUsageBarData = new DataUsageBarData(CHART_BAR_WIDTH, new IBarDataSet[]{usageDataSet});
        barChart.setData(dataUsageBarData);
        // firstPeriod offsets the labels so bar 0 is labelled as that period, with steps of
        // PERIOD_LENGTH_IN_HOURS.
        DataUsageBarChart.setupXAxis(barChart, dataUsageBarData.getMinXAxisValue(), dataUsageBarData.getMaxXAxisValue(), new NHourPeriodOfDayAxisValueFormatter(firstPeriod, PERIOD_LENGTH_IN_HOURS));

        // Scaling to the largest stacked total keeps the tallest bar inside the axis.
        float yAxisMaxValue = dataUsageBarData.getMaxStackedYValue();
        DataUsageBarChart.updateYAxis(barChart, NUMBER_OF_Y_AXIS_LABELS, yAxisMaxValue);
        barChart.animateXY(CHART_ANIMATION_DURATION, CHART_ANIMATION_DURATION, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad);

        // no data: clear the chart and show the no data message
        if (barChart.getYMax() == 0) {
            barChart.setNoDataText(getResources().getString(R.string.day_usage_chart_no_data_text));
            barChart.setNoDataTextColor(getResources().getColor(R.color.zalnetraLightBlueBar));
            barChart.getPaint(Chart.PAINT_INFO).setTextSize(getResources().getDimension(R.dimen.dashboard_title_text_size));
            barChart.clear();
        }
    }
}

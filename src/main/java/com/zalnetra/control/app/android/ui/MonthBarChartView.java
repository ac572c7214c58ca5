/*
 * Shows a stacked bar chart of usage per segment of the current cycle. The constructor inflates
 * the layout, keeps the chart and fills it with a 31-day all-zero placeholder under a day-number
 * axis, so the view can draw before any data arrives. Each call to update replaces that data with
 * one bar per segment coloured by zone. It then rebuilds the X axis for the real segment count,
 * rescales the Y axis to the data and animates. A cycle with no usage at all is cleared so that a
 * no-data message shows instead.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.ui.chart.DataUsageBarChart;
import com.zalnetra.control.app.android.ui.chart.DataUsageBarData;
import com.zalnetra.control.app.android.ui.chart.DataUsageBarDataSet;
import com.zalnetra.control.app.android.ui.chart.NumberedDayOfMonthAxisValueFormatter;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.BarDataSet;

import java.util.ArrayList;

public class MonthBarChartView extends FrameLayout {

    /**
     * Length of the placeholder only: the constructor shows this many days, numbered 1 to 31,
     * until update supplies the real segment count.
     */
    private static final int DEFAULT_COMPANY_MONTH_PERIOD_IN_DAYS = 31;
    /**
     * Milliseconds used for both the X and the Y animation that runs after each update.
     */
    private static final int CHART_ANIMATION_DURATION = 3000;
    private static final int NUMBER_OF_Y_AXIS_LABELS = 6;
    private static final float CHART_BAR_WIDTH = 0.9f;

    private final DataUsageBarChart barChart;

    public MonthBarChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthBarChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set to true, inflate returns this frame itself, so the chart is looked
        // up among the children just added to it.
        View root = inflater.inflate(R.layout.view_usage_month_bar_chart, this, true);

        DataUsageBarChart chart = root.findViewById(R.id.usage_month_bar_chart);
        barChart = chart;

        // Days of the month are numbered from 1
        int[] xValues = new int[DEFAULT_COMPANY_MONTH_PERIOD_IN_DAYS];
        for (int i = 0; i < xValues.length; i++) {
            xValues[i] = i + 1;
        }

        @ColorInt int color = getContext().getResources().getColor(R.color.zalnetraDomestic);

        // An all-zero set gives the chart 31 empty bars, so the axes and formatter exist before
        // any usage is known.
        BarDataSet barDataSet = DataUsageBarDataSet.createAllZeroDataSet(xValues,
                getResources().getString(R.string.this_company_months_usage), color);
        DataUsageBarData barData = new DataUsageBarData(barDataSet);
        chart.setData(barData);

        DataUsageBarChart.setupXAxis(chart, barData.getMinXAxisValue(), barData.getMaxXAxisValue(),
                new NumberedDayOfMonthAxisValueFormatter(DEFAULT_COMPANY_MONTH_PERIOD_IN_DAYS));

        DataUsageBarChart.setupInitialYAxis(chart);
    }

    public void update(int minPeriodId, VPNData.PolicyZonesData cyclePolicyZonesData) {
        // One x value per segment, counted up from minPeriodId; for example minPeriodId 20000 and
        // 3 segments give 20000, 20001 and 20002.
        int[] xValues = new int[cyclePolicyZonesData.segmentCount];
        for (int i = 0; i < xValues.length; i++) {
            xValues[i] = minPeriodId + i;
        }

        ArrayList<Integer> colorList = DataUsageBarDataSet.getZonesColors(getContext());

        BarDataSet barDataSet = DataUsageBarDataSet
                .createZonesDataSet(xValues, cyclePolicyZonesData,
                        getResources().getString(R.string.this_company_months_usage), colorList);

        // The real data passes the bar width of 0.9 explicitly, while the placeholder data is
        // built without one.
        DataUsageBarData barData = new DataUsageBarData(CHART_BAR_WIDTH, barDataSet);
        barChart.setData(barData);

        DataUsageBarChart.setupXAxis(barChart, barData.getMinXAxisValue(),
                barData.getMaxXAxisValue(), new NumberedDayOfMonthAxisValueFormatter(cyclePolicyZonesData.segmentCount));

        // The Y axis top comes from the highest stacked value the data reports, and the axis is
        // split into 6 labels.
        float yMaxValue = barData.getMaxStackedYValue();
        DataUsageBarChart.updateYAxis(barChart, NUMBER_OF_Y_AXIS_LABELS, yMaxValue);

        barChart.animateXY(CHART_ANIMATION_DURATION, CHART_ANIMATION_DURATION, Easing.EasingOption.EaseInOutQuad,
                Easing.EasingOption.EaseInOutQuad);

        // With no usage the no-data text, its colour and its text size are set before clear(), so
        // the message is drawn in place of the empty bars; the animation started above then has no
        // data left to show.
        if (yMaxValue == 0) {
            barChart.setNoDataText(getResources().getString(R.string.month_usage_chart_no_data_text));
            barChart.setNoDataTextColor(getResources().getColor(R.color.zalnetraLightBlueBar));
            barChart.getPaint(Chart.PAINT_INFO).setTextSize(getResources().getDimension(R.dimen.dashboard_title_text_size));
            barChart.clear();
        }
    }


}

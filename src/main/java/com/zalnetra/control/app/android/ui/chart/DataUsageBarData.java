/*
 * Bar chart data that applies a bar width, 0.25 unless one is given. It scans every entry of its
 * BarDataSets to derive axis bounds: an x range padded for the bar width, the larger of the
 * highest bar and a byte limit, and the tallest stacked total.
 */
package com.zalnetra.control.app.android.ui.chart;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class DataUsageBarData extends BarData {
    private static final float defaultBarWidth = 0.25f;

    public DataUsageBarData(IBarDataSet... dataSets) {
        super(dataSets);
        setBarWidth(defaultBarWidth);
    }

    public DataUsageBarData(float barWidth, IBarDataSet... dataSets) {
        super(dataSets);
        setBarWidth(barWidth);
    }

    public DataUsageBarData(List<IBarDataSet> dataSets) {
        super(dataSets);
        setBarWidth(defaultBarWidth);
    }

    public DataUsageBarData(List<IBarDataSet> dataSets, float barWidth) {
        super(dataSets);
        setBarWidth(barWidth);
    }

    public float getMinXAxisValue() {
        float minXAxisValue = Float.MAX_VALUE;
        for (IBarDataSet dataSet : mDataSets) {
            for (BarEntry entry : ((BarDataSet) dataSet).getValues()) {
                minXAxisValue = Math.min(entry.getX(), minXAxisValue);
            }
        }

        // Every data set must be a BarDataSet, or the cast throws. Half a bar width of padding
        // keeps the end bars whole: days 1 to 30 with width 0.25 give 0.875 here and 30.125 from
        // getMaxXAxisValue.
        return (float) (minXAxisValue - (getBarWidth() / 2.0));
    }

    public float getMaxXAxisValue() {
        float maxXAxisValue = -Float.MAX_VALUE;
        for (IBarDataSet dataSet : mDataSets) {
            for (BarEntry entry : ((BarDataSet) dataSet).getValues()) {
                maxXAxisValue = Math.max(entry.getX(), maxXAxisValue);
            }
        }

        return (float) (maxXAxisValue + (getBarWidth() / 2.0));
    }

    public float getMaxYValueOrLimit(long limitBytes) {
        float maxYValue = -Float.MAX_VALUE;
        for (IBarDataSet dataSet : mDataSets) {
            for (BarEntry entry : ((BarDataSet) dataSet).getValues()) {
                maxYValue = Math.max(entry.getY(), maxYValue);
            }
        }

        // Bars peaking at 500,000,000 with limitBytes 1,000,000,000 return the limit. With no
        // entries, the limit is returned.
        return Math.max(maxYValue, limitBytes);
    }

    public float getMaxStackedYValue() {
        float maxStackedYValue = -Float.MAX_VALUE;
        for (IBarDataSet dataSet : mDataSets) {
            for (BarEntry entry : ((BarDataSet) dataSet).getValues()) {
                entry.getPositiveSum();
                // Each entry must carry a stacked value array. Negative parts count too, so {100,
                // 200, 0, 50} sums to 350.
                float[] stackedValues = entry.getYVals();

                float stackedSum = 0;
                for (int j = 0;  j < stackedValues.length; j++) {
                    stackedSum += stackedValues[j];
                }

                maxStackedYValue = Math.max(stackedSum, maxStackedYValue);
            }
        }

        return maxStackedYValue;
    }
}

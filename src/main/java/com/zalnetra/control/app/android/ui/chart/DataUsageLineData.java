/*
 * Line chart data that scans every entry of its LineDataSets for the x range and for the larger of
 * the highest point and a byte limit. Unlike the bar version, the x bounds get no padding, because
 * points sit exactly on their x values.
 */
package com.zalnetra.control.app.android.ui.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class DataUsageLineData extends LineData {
    public DataUsageLineData(ILineDataSet... dataSets) {
        super(dataSets);
    }

    public DataUsageLineData(List<ILineDataSet> dataSets) {
        super(dataSets);
    }

    public float getMinXAxisValue() {
        float minXAxisValue = Float.MAX_VALUE;
        for (ILineDataSet dataSet : mDataSets) {
            // Every data set must be a LineDataSet, or the cast throws. With no entries, the
            // minimum stays Float.MAX_VALUE and the maximum stays -Float.MAX_VALUE.
            for (Entry valueEntry : ((LineDataSet) dataSet).getValues()) {
                minXAxisValue = Math.min(valueEntry.getX(), minXAxisValue);
            }
        }

        return minXAxisValue;
    }

    public float getMaxXAxisValue() {
        float maxXAxisValue = -Float.MAX_VALUE;
        for (ILineDataSet dataSet : mDataSets) {
            for (Entry valueEntry : ((LineDataSet) dataSet).getValues()) {
                maxXAxisValue = Math.max(valueEntry.getX(), maxXAxisValue);
            }
        }

        return maxXAxisValue;
    }

    public float getMaxYValueOrLimit(long limitBytes) {
        float maxYValue = -Float.MAX_VALUE;
        for (ILineDataSet dataSet : mDataSets) {
            for (Entry valueEntry : ((LineDataSet) dataSet).getValues()) {
                maxYValue = Math.max(valueEntry.getY(), maxYValue);
            }
        }

        // If there are no entries, or every point is below the limit, the limit is returned.
        return Math.max(maxYValue, limitBytes);
    }
}

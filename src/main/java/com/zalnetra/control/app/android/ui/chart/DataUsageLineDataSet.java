/*
 * Builds filled line data sets from per-day arrays. Both public factories make the entries and
 * then hand them to the private helper. The helper resolves the colour resource through the
 * application instance for both line and fill. It also makes the fill opaque and turns off value
 * labels and point circles.
 */
package com.zalnetra.control.app.android.ui.chart;

import androidx.core.content.ContextCompat;

import com.zalnetra.control.app.android.ZalnetraMultidexApplication;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class DataUsageLineDataSet {
    private static final Boolean doFill = true;
    private static final int fillAlpha = 255;
    private static final Boolean doDrawValues = false;
    /**
     * Circles follow the value-label setting, so the two are always off together.
     */
    private static final Boolean doDrawCircles = doDrawValues;

    private static LineDataSet createDataUsageLineDataSet(List<Entry> entries, String label, int colorId) {
        LineDataSet dataSet = new LineDataSet(entries, label);

        // Here colorId is a resource id and gets resolved, whereas the single-colour bar factories
        // use the int as given.
        dataSet.setColor(ContextCompat.getColor(ZalnetraMultidexApplication.getInstance(), colorId));

        dataSet.setDrawFilled(doFill);
        dataSet.setFillColor(ContextCompat.getColor(ZalnetraMultidexApplication.getInstance(), colorId));
        dataSet.setFillAlpha(fillAlpha);

        dataSet.setDrawValues(doDrawValues);
        dataSet.setDrawCircles(doDrawCircles);

        return dataSet;
    }

    public static LineDataSet createAllZeroDataSet(int[] days, String label, int colorId) {
        ArrayList<Entry> barEntries = new ArrayList<>();
        for(int day : days) {
            barEntries.add(new Entry(day, 0));
        }

        return createDataUsageLineDataSet(barEntries, label, colorId);
    }

    public static LineDataSet createDataSet(int[] days, long[] values, String label, int colorId) {
        ArrayList<Entry> barEntries = new ArrayList<>();
        // values must be at least as long as days, and each long is stored as a float.
        for (int i = 0; i < days.length; i++) {
            barEntries.add(new Entry(days[i], values[i]));
        }

        return createDataUsageLineDataSet(barEntries, label, colorId);
    }
}

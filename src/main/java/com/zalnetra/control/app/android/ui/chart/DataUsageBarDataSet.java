/*
 * Static factories turn per-day arrays into MPAndroidChart bar data sets. They build single-value
 * bars, zero-height bars for the same days, or four-part stacked zone bars. The stacked bars take
 * their colours from getZonesColors in matching order. Every set has value labels over the bars
 * turned off.
 */
package com.zalnetra.control.app.android.ui.chart;

import android.content.Context;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.ui.VPNData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

public class DataUsageBarDataSet {
    private static final boolean doPrintValuesOverBar = false;

    public static BarDataSet createAllZeroDataSet(int[] days, String label, int colorId) {
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        for(int day : days) {
            barEntries.add(new BarEntry(day, 0));
        }

        BarDataSet bars = new BarDataSet(barEntries, label);
        // The int is used as the colour itself, so callers pass a resolved colour.
        bars.setColor(colorId);

        bars.setDrawValues(doPrintValuesOverBar);

        return bars;
    }

    public static BarDataSet createDataSet(int[] days, long[] values, String label, int colorId) {
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        // values must be at least as long as days, or indexing throws. Each long becomes a float,
        // so values above 16,777,216 may round.
        for (int i = 0; i < days.length; i++) {
            barEntries.add(new BarEntry(days[i], values[i]));
        }

        BarDataSet bars = new BarDataSet(barEntries, label);
        bars.setColor(colorId);

        bars.setDrawValues(doPrintValuesOverBar);

        return bars;
    }

    public static BarDataSet createZonesDataSet(int[] days, VPNData.PolicyZonesData datasets, String label, List<Integer> colorIds) {
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        for (int i = 0; i < days.length; i++) {
            // The stack is rows 2, 3, 4 and then 0, so row 1 is not plotted. values needs at least
            // five rows, each as long as days.
            float[] values = new float[]{
                    datasets.values[2][i], // Domestic, 3rd element
                    datasets.values[3][i], // Roaming1, 4th element
                    datasets.values[4][i], // Roaming2, 5th element
                    datasets.values[0][i], // RoamingRow, 1st element
            };
            barEntries.add(new BarEntry(days[i], values));
        }

        BarDataSet bars = new BarDataSet(barEntries, label);

        // Colours map to stack segments in list order, so the list must follow the stack order
        // above.
        bars.setColors(colorIds);

        bars.setDrawValues(doPrintValuesOverBar);

        return bars;
    }

    /** Zone colours, in the same order as the stacked values of the zones data set */

    public static ArrayList<Integer> getZonesColors(Context context){
        ArrayList<Integer> colorIds = new ArrayList<>(4);
        colorIds.add(context.getResources().getColor(R.color.zalnetraDomestic));
        colorIds.add(context.getResources().getColor(R.color.zalnetraRoaming1));
        colorIds.add(context.getResources().getColor(R.color.zalnetraRoaming2));
        colorIds.add(context.getResources().getColor(R.color.zalnetraRoamingROW));
        return colorIds;
    }
}

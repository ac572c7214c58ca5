// Stand-in for MPAndroidChart (3.0.x API shape), which no registry here serves.
// Written from the app's own calls; holds only the members the app uses.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** What the chart data and the charts read from a data set. */
public interface IDataSet<T extends Entry> {

    /** Recomputes the x and y ranges from the entries. */
    void calcMinMax();

    float getYMin();

    float getYMax();

    float getXMin();

    float getXMax();

    int getEntryCount();

    T getEntryForIndex(int index);

    /** Colour for the given index, wrapping around the colour list. */
    int getColor(int index);
}

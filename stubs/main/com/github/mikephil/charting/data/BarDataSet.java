// Stand-in for MPAndroidChart (3.0.x API shape), which no registry here serves.
// Written from the app's own calls; holds only the members the app uses.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    /** A stacked bar spans from the sum of its negative values to the sum of its positive ones. */
    @Override
    protected void calcMinMaxY(BarEntry e) {
        if (e.getYVals() == null) {
            super.calcMinMaxY(e);
        } else {
            mYMin = Math.min(mYMin, e.getY() - e.getPositiveSum());
            mYMax = Math.max(mYMax, e.getPositiveSum());
        }
    }
}

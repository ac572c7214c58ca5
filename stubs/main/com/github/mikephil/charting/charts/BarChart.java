// Stand-in for MPAndroidChart (3.0.x API shape), which no registry here serves.
// Written from the app's own calls; holds only the members the app uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Plain bars; a stacked bar gets one segment per value, coloured by stack position. */
    @Override
    protected void drawValues(Canvas canvas) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        float half = mData.getBarWidth() / 2f;
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                boolean stacked = e.getYVals() != null;
                float[] vals = stacked ? e.getYVals() : new float[]{e.getY()};
                float left = toPixelX(e.getX() - half);
                float right = toPixelX(e.getX() + half);
                float posBase = 0f;
                float negBase = 0f;
                for (int k = 0; k < vals.length; k++) {
                    float from = vals[k] >= 0f ? posBase : negBase;
                    float to = from + vals[k];
                    if (vals[k] >= 0f) {
                        posBase = to;
                    } else {
                        negBase = to;
                    }
                    mRenderPaint.setColor(set.getColor(stacked ? k : i));
                    canvas.drawRect(left, toPixelY(Math.max(from, to)), right,
                            toPixelY(Math.min(from, to)), mRenderPaint);
                }
            }
        }
    }
}

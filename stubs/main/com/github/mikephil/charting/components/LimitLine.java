// Stand-in for MPAndroidChart (3.0.x API shape), which no registry here serves.
// Written from the app's own calls; holds only the members the app uses.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A horizontal line at a fixed axis value. */
public class LimitLine extends ComponentBase {

    protected float mLimit;
    protected float mLineWidth = 2f;
    protected int mLineColor = Color.RED;

    public LimitLine(float limit) {
        mLimit = limit;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }
}

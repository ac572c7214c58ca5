// Stand-in for MPAndroidChart (3.0.x API shape), which no registry here serves.
// Written from the app's own calls; holds only the members the app uses.
package com.github.mikephil.charting.data;

/**
 * A bar, either single (getYVals() is null) or stacked, where getY() is the sum of the stack.
 */
public class BarEntry extends Entry {

    private final float[] mYVals;
    private final float mPositiveSum;

    public BarEntry(float x, float y) {
        super(x, y);
        mYVals = null;
        mPositiveSum = Math.max(y, 0f);
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals, false));
        mYVals = vals;
        mPositiveSum = sum(vals, true);
    }

    private static float sum(float[] vals, boolean positiveOnly) {
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) {
                if (!positiveOnly || v > 0f) {
                    sum += v;
                }
            }
        }
        return sum;
    }

    public float[] getYVals() {
        return mYVals;
    }

    public float getPositiveSum() {
        return mPositiveSum;
    }
}

// Stand-in for MPAndroidChart (3.0.x API shape), which no registry here serves.
// Written from the app's own calls; holds only the members the app uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Chart with an x axis and left/right y axes. Values are mapped into the view using the x axis
 * range and the left axis range (fixed bounds where set, the data range otherwise).
 */
public abstract class BarLineChartBase<T extends BarLineScatterCandleBubbleData<? extends IDataSet<? extends Entry>>>
        extends Chart<T> {

    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();

    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF mContent = new RectF();
    private float mXMin, mXRange, mYMin, mYRange;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mContent.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom() - mExtraBottomOffset);
        mXMin = mXAxis.getAxisMinimum();
        mXRange = range(mXMin, mXAxis.getAxisMaximum());
        mYMin = mAxisLeft.getAxisMinimum();
        mYRange = range(mYMin, mAxisLeft.getAxisMaximum());
        drawValues(canvas);
    }

    private static float range(float min, float max) {
        float range = max - min;
        return range > 0f ? range : 1f;
    }

    protected float toPixelX(float x) {
        return mContent.left + (x - mXMin) / mXRange * mContent.width();
    }

    protected float toPixelY(float y) {
        return mContent.bottom - (y - mYMin) / mYRange * mContent.height();
    }

    /** Draws the data sets, using toPixelX/toPixelY. */
    protected abstract void drawValues(Canvas canvas);
}

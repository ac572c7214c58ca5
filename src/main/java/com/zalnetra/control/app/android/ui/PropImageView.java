/*
 * An image view that sizes itself from its drawable: with a drawable it takes half the available
 * width and a height that keeps the drawable's aspect ratio, and without one it measures as usual.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class PropImageView extends androidx.appcompat.widget.AppCompatImageView {

    public PropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d != null) {
            // Half the available width, height kept in the drawable's aspect ratio
            int width = MeasureSpec.getSize(widthMeasureSpec) / 2;
            // For example, a 1080 px spec gives width 540, and a 200 by 100 drawable then gives
            // height ceil(540 * 100 / 200) = 270; the spec modes are not consulted.
            int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * A ViewPager whose pages change only through code. Both touch handlers return false, so swipes
 * are neither intercepted nor consumed. Both constructors swap the pager's scroller for one with a
 * fixed duration. setCurrentItem records the page being left so that goBack can return to it.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager {

    /**
     * Page shown before the last one-argument setCurrentItem call; it starts at 0, and only that
     * overload records it.
     */
    private int previousItem = 0;

    @SuppressWarnings("unused")
    public NonSwipeableViewPager(Context context) {
        super(context);

        setScroller();
    }

    @SuppressWarnings("unused")
    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScroller();
    }

    // Replaces the pager's internal scroller with one using a fixed scroll duration
    private void setScroller() {
        try {
            Class<?> viewpager = ViewPager.class;
            // mScroller is a private field of ViewPager reached by reflection; if it is missing or
            // cannot be set, the exception is printed and the default scroller stays.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new NonSwipeableViewPagerScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCurrentItem(int item) {
        previousItem = getCurrentItem();
        super.setCurrentItem(item);
    }

    /**
     * goBack goes through setCurrentItem, so previousItem becomes the page being left, and two
     * goBack calls in a row end where they started.
     */
    public void goBack() {
        setCurrentItem(previousItem);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never allow swapping pages by gesture
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Never allow swapping pages by gesture
        return false;
    }

    private static final class NonSwipeableViewPagerScroller extends Scroller {

        public NonSwipeableViewPagerScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }

}

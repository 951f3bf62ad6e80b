package com.brinotro.xdddev.jia.newadd.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Makes every page change of a ViewPager take a fixed time, so an auto-advancing banner slides
 * instead of jumping. ViewPager has no setter for this; initViewPagerScroll puts this scroller in
 * place of its private one.
 */
public class ViewPagerScroller extends Scroller {

    private static final String TAG = "ViewPagerScroller";

    /** ViewPager's own longest settle time, used until setScrollDuration is called. */
    private int mScrollDuration = 600;

    public ViewPagerScroller(Context context) {
        super(context, new Interpolator() {
            // ViewPager's own quintic ease-out.
            @Override
            public float getInterpolation(float t) {
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            }
        });
    }

    public void setScrollDuration(int duration) {
        mScrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    public void initViewPagerScroll(ViewPager viewPager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, this);
        } catch (Exception e) {
            // The pager keeps its own scroller and default timing.
            Log.e(TAG, "cannot replace the ViewPager scroller", e);
        }
    }
}

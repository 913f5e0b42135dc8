/*
 * Gates all touch handling on one flag. While pagingEnabled is false, both handlers return false
 * without calling ViewPager, so drags never move pages. setCurrentItem from code still works.
 */
package com.calreren.driverphase2.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipe paging can be turned off, so that pages change only from code.
 */
public class ExtendedViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves the whole gesture to the page's own child views.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}

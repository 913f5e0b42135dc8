/*
 * Overrides the one check SwipeRefreshLayout uses to decide whether a downward drag may start a
 * refresh. It asks the inner list of the StickySwipeListVew with id content_holder instead of this
 * layout's direct child.
 */
package com.calreren.driverphase2.ui.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.calreren.driverphase2.R;
import com.dradavex.stickyswipelist.StickySwipeListVew;

/**
 * A SwipeRefreshLayout around a StickySwipeListVew. The stock check only sees the wrapper, which
 * never scrolls, so it would start a refresh on every downward drag; this one asks the wrapped
 * list.
 */
public class SuperSwipeToRefresh extends SwipeRefreshLayout {

    public SuperSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        final View list = findViewById(R.id.content_holder);
        if (list instanceof StickySwipeListVew) {
            // canScrollVertically(-1) stays true until the list is at its very top, so no refresh
            // starts before that.
            return ((StickySwipeListVew) list).getWrappedList().canScrollVertically(-1);
        }
        // When no such list sits under that id, the stock check applies.
        return super.canChildScrollUp();
    }
}

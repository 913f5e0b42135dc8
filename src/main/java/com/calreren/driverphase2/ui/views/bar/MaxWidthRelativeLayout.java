/*
 * Caps the layout's width. The android:maxWidth attribute is read once during construction. On
 * each measure, if the incoming width size exceeds that limit, it is replaced with the limit while
 * the measure mode is kept. Measuring is then handed to RelativeLayout unchanged.
 */
package com.calreren.driverphase2.ui.views.bar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose width is limited to the value of its android:maxWidth attribute.
 */
public class MaxWidthRelativeLayout extends RelativeLayout {
    /**
     * Limit in pixels: 0 when built without attributes, -1 when the attribute is absent; only
     * positive values clamp.
     */
    private int maxWidth;

    public MaxWidthRelativeLayout(Context context) {
        super(context);
        loadMaxWidth(null);
    }

    public MaxWidthRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMaxWidth(attrs);
    }

    public MaxWidthRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadMaxWidth(attrs);
    }

    @TargetApi(21)
    public MaxWidthRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadMaxWidth(attrs);
    }

    private void loadMaxWidth(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray layout = getContext().obtainStyledAttributes(attrs,
                    new int[] { android.R.attr.maxWidth });
            // Index 0 is the single requested attribute.
            maxWidth = layout.getDimensionPixelSize(0, -1);
            layout.recycle();
        }
    }

    /**
     * Clamps the width measure spec to the configured maximum width, if one is set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxMeasureSpec = widthMeasureSpec;

        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: maxWidth 300 and an AT_MOST 480 spec become AT_MOST 300, while 200 stays
        // unchanged; an UNSPECIFIED spec of size 0 is never clamped.
        if (maxWidth > 0 && maxWidth < measuredWidth) {
            final int measureMode = MeasureSpec.getMode(widthMeasureSpec);
            maxMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, measureMode);
        }

        super.onMeasure(maxMeasureSpec, heightMeasureSpec);
    }
}

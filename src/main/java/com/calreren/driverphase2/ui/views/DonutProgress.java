/*
 * Draws a circular progress ring. The setters only store max or progress and invalidate. onDraw
 * recomputes the ring's square bounds from the current size on every pass, then paints the full
 * unfinished circle with the finished arc over it.
 */
package com.calreren.driverphase2.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.utils.DonutHelper;

/**
 * A ring that fills clockwise from the top in proportion to progress / max.
 */
public class DonutProgress extends View {
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int max = 100;
    private int progress;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both paints share one stroke width of 8 dp, so the inset taken from finishedPaint fits
        // the unfinished ring too.
        final float strokeWidth = DonutHelper.dp2px(getResources(), 8);
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(strokeWidth);
        finishedPaint.setColor(getResources().getColor(R.color.donut_finished));
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setColor(getResources().getColor(R.color.donut_unfinished));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the stroke's outer edge inside the view.
        final float inset = finishedPaint.getStrokeWidth() / 2;
        final float size = Math.min(getWidth(), getHeight());
        ring.set(inset, inset, size - inset, size - inset);
        // Centres the square along the longer side: in a 300 by 200 view, size is 200, so the ring
        // moves 50 to the right.
        ring.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        canvas.drawArc(ring, 0, 360, false, unfinishedPaint);
        // The arc starts at -90 degrees, the top, and sweeps clockwise. With max 100 and progress
        // 25 the sweep is 90 degrees. The 360f makes the division float, so it is not truncated.
        canvas.drawArc(ring, -90, 360f * progress / max, false, finishedPaint);
    }
}

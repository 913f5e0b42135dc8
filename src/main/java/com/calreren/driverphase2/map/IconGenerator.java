/*
 * One instance keeps the two paints and the screen density, and makeIcon() can be called
 * repeatedly, each call returning a new bitmap sized to its label. Sizes are in dp scaled by
 * density and text in sp scaled by scaledDensity, so icons follow the user's font size.
 */
package com.calreren.driverphase2.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.calreren.driverphase2.R;

/**
 * Draws map marker icons: a rounded bubble holding a short label, with a pointer at the bottom
 * centre that marks the position.
 */
public class IconGenerator {
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public IconGenerator(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        bubblePaint.setColor(context.getResources().getColor(R.color.icon_bubble));
        textPaint.setColor(context.getResources().getColor(R.color.icon_bubble_text));
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Bitmap makeIcon(CharSequence text) {
        final float padding = 6 * density;
        final float pointer = 6 * density;
        final Paint.FontMetrics metrics = textPaint.getFontMetrics();
        final float textHeight = metrics.descent - metrics.ascent;
        final float textWidth = textPaint.measureText(text, 0, text.length());

        // At least square, so an empty or one-digit label still gives a round-ish bubble.
        final int width = (int) Math.ceil(Math.max(textWidth, textHeight) + 2 * padding);
        // With density 2, padding and pointer are 12 px; a label 20 px wide and 40 px tall gives
        // width ceil(40 + 24) = 64, bubble height 64 and a 64 × 76 bitmap.
        final int bubbleHeight = (int) Math.ceil(textHeight + 2 * padding);
        final Bitmap bitmap = Bitmap.createBitmap(width, bubbleHeight + (int) pointer, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        canvas.drawRoundRect(new RectF(0, 0, width, bubbleHeight), padding, padding, bubblePaint);
        final Path tip = new Path();
        // The triangle spans from pointer px left of centre to pointer px right along the bubble's
        // bottom edge, and its tip reaches the bitmap's bottom edge.
        tip.moveTo(width / 2f - pointer, bubbleHeight);
        tip.lineTo(width / 2f + pointer, bubbleHeight);
        tip.lineTo(width / 2f, bubbleHeight + pointer);
        tip.close();
        canvas.drawPath(tip, bubblePaint);
        // ascent is negative, so padding - ascent sets the baseline with the text's top padding
        // below the bubble's top; x is the centre because the paint aligns CENTER.
        canvas.drawText(text, 0, text.length(), width / 2f, padding - metrics.ascent, textPaint);
        return bitmap;
    }
}

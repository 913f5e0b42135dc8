/*
 * Builds a fixed grid in code from COLORS: one horizontal LinearLayout per table row, each holding
 * equally weighted swatch views, stacked vertically. Each swatch's listener captures its row and
 * column and reports the colour to whichever listener is set when the tap happens.
 */
package com.calreren.driverphase2.ui.views.greetingsign;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.LinearLayout;

import com.calreren.driverphase2.R;

/**
 * A grid of colour swatches shown in place of the keyboard. Tapping a swatch reports its row,
 * column and colour to the SelectedColorListener.
 */
public class ColorsKeyboardView extends LinearLayout {
    /**
     * Three rows of four. The loops read each row's own length, so rows may differ in size.
     */
    private static final int[][] COLORS = {
            {Color.BLACK, 0xFF616161, 0xFF9E9E9E, Color.WHITE},
            {0xFFD32F2F, 0xFFF57C00, 0xFFFBC02D, 0xFF388E3C},
            {0xFF00ACC1, 0xFF1976D2, 0xFF7B1FA2, 0xFFC2185B},
    };

    private SelectedColorListener selectedColorListener;

    public ColorsKeyboardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.colors_keyboard_background));
        // 4 dp in pixels, used as outer padding and swatch margin. Times twelve it gives the
        // minimum row height of 48 dp.
        final int margin = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(margin, margin, margin, margin);

        for (int row = 0; row < COLORS.length; row++) {
            final LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setMinimumHeight(margin * 12);
            for (int column = 0; column < COLORS[row].length; column++) {
                final View swatch = new View(context);
                swatch.setBackgroundColor(COLORS[row][column]);
                // Copies of the loop counters, because the anonymous listener can capture only
                // effectively final locals.
                final int r = row;
                final int c = column;
                swatch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at click time: clicks before a listener is set are ignored.
                        if (selectedColorListener != null) {
                            selectedColorListener.onSelectedColor(r, c, COLORS[r][c]);
                        }
                    }
                });
                // Width 0 with weight 1 splits each row evenly: each of four swatches gets a
                // quarter of the row, minus margins.
                final LayoutParams swatchParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                swatchParams.setMargins(margin, margin, margin, margin);
                rowLayout.addView(swatch, swatchParams);
            }
            // Equal weights share any extra height of the view evenly among the rows.
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setSelectedColorListener(SelectedColorListener listener) {
        this.selectedColorListener = listener;
    }

    public interface SelectedColorListener {
        void onSelectedColor(int row, int column, @ColorInt int color);
    }
}

/*
 * Reads and flips bold, italic and underline on a TextView. Bold or italic counts as set when the
 * typeface style has it or the paint fakes it with fake bold or text skew.
 */
package com.calreren.driverphase2.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

public class EditTextUtils {
    public static boolean isBold(TextView textView) {
        return textView.getTypeface().isBold() ||
                textView.getPaint().isFakeBoldText();
    }

    public static boolean isItalic(TextView textView) {
        return textView.getTypeface().isItalic() ||
                textView.getPaint().getTextSkewX() != 0;
    }

    public static boolean isUnderline(TextView textView) {
        return textView.getPaint().isUnderlineText();
    }

    public static void toggleBold(TextView textView) {
        Typeface typeface = textView.getTypeface();

        if (isBold(textView)) {
            // Clearing builds a typeface without the bit from the current one. Setting uses the
            // two-argument setTypeface, which fakes bold or skew when the font family lacks that
            // style.
            textView.setTypeface(Typeface.create(typeface, typeface.getStyle() & ~Typeface.BOLD));
        } else {
            textView.setTypeface(typeface, typeface.getStyle() | Typeface.BOLD);
        }
    }

    public static void toggleItalic(TextView textView) {
        Typeface typeface = textView.getTypeface();

        if (isItalic(textView)) {
            textView.setTypeface(Typeface.create(typeface, typeface.getStyle() & ~Typeface.ITALIC));
        } else {
            textView.setTypeface(typeface, typeface.getStyle() | Typeface.ITALIC);
        }
    }

    public static void toggleUnderline(TextView textView) {
        // XOR flips only the underline flag and keeps the other paint flags.
        textView.setPaintFlags(textView.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
    }
}

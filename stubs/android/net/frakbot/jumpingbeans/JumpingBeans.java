// Stand-in for JumpingBeans (not served): appends three dots to a TextView's text and animates
// them, showing one, two, then three dots in turn (every 300 ms on the main thread), until the
// TextView's text is replaced.
package net.frakbot.jumpingbeans;

import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.widget.TextView;

public final class JumpingBeans {
    private static final int DOTS = 3;
    private static final long STEP_MILLIS = 300;

    private final TextView textView;
    private final Spannable text;
    private final DotSpan[] dots;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int shown = 0;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Stops once the text has been replaced (e.g. the list row shows another message).
            if (textView.getText() != text) return;
            shown = shown % DOTS + 1;
            for (int i = 0; i < DOTS; i++) {
                dots[i].visible = i < shown;
            }
            textView.invalidate();
            handler.postDelayed(this, STEP_MILLIS);
        }
    };

    private JumpingBeans(TextView textView) {
        this.textView = textView;
        SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText());
        dots = new DotSpan[DOTS];
        for (int i = 0; i < DOTS; i++) {
            dots[i] = new DotSpan();
            int at = builder.length();
            builder.append('.');
            builder.setSpan(dots[i], at, at + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(builder, TextView.BufferType.SPANNABLE);
        text = (Spannable) textView.getText();
        handler.post(step);
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    public static final class Builder {
        private final TextView textView;

        private Builder(TextView textView) {
            this.textView = textView;
        }

        /** The dots are the one effect of this stand-in; build() appends them. */
        public Builder appendJumpingDots() {
            return this;
        }

        public JumpingBeans build() {
            return new JumpingBeans(textView);
        }
    }

    /** A dot that is drawn only while visible (it keeps its width, so the text does not move). */
    private static final class DotSpan extends CharacterStyle implements UpdateAppearance {
        boolean visible = true;

        @Override
        public void updateDrawState(TextPaint paint) {
            // Hidden by alpha, where the library's dots stay drawn and jump up and down in a wave
            // instead.
            if (!visible) paint.setAlpha(0);
        }
    }
}

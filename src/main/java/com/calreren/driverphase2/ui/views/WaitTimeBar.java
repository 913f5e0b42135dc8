/*
 * Builds its children in code: a message TextView that takes the spare width, and a Stop button
 * that forwards clicks to the Listener. Callers drive only visibility and text. hide fades alpha
 * to zero and sets GONE when the fade ends. fadeOut keeps that animator so a later show can cancel
 * it.
 */
package com.calreren.driverphase2.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calreren.driverphase2.R;

/**
 * Bar with the running wait time and a Stop button. It starts hidden; show() and hide() toggle it,
 * updateMessage() sets the elapsed time.
 */
public class WaitTimeBar extends LinearLayout {
    private final TextView message;
    private Listener listener;
    private ObjectAnimator fadeOut;

    public WaitTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.wait_time_bar_background));
        // 16 dp in pixels, scaled by screen density: 32 px at density 2.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);

        message = new TextView(context);
        message.setTextColor(getResources().getColor(R.color.wait_time_bar_text));
        message.setPadding(padding, 0, padding, 0);
        // Width 0 with weight 1 gives the text all the width the button leaves.
        addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        final Button stopButton = new Button(context);
        stopButton.setText(R.string.wait_time_bar_stop);
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time; a click before setListener does nothing.
                if (listener != null) {
                    listener.onWaitTimeStop();
                }
            }
        });
        addView(stopButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Formats the message with an empty time so the bar has text before the first update.
        updateMessage("");
        setVisibility(GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void updateMessage(String time) {
        // The time string goes into the wait_time_bar_message format as given; the caller formats
        // the elapsed time.
        message.setText(getResources().getString(R.string.wait_time_bar_message, time));
    }

    public void show() {
        // A fade-out still running would hide the bar when it ends.
        if (fadeOut != null) {
            fadeOut.cancel();
        }
        // Alpha is reset because a cancelled or finished fade leaves it below 1.
        setAlpha(1f);
        setVisibility(VISIBLE);
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animate) {
        // A bar that is not visible skips the fade, so repeated hide calls start no new
        // animations.
        if (animate && getVisibility() == VISIBLE) {
            fadeOut = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cancelling an Animator also calls onAnimationEnd, which is why show sets
                    // VISIBLE only after its cancel.
                    setVisibility(GONE);
                }
            });
            fadeOut.start();
        } else {
            // Alpha is left as it is here; show resets it.
            setVisibility(GONE);
        }
    }

    public interface Listener {
        void onWaitTimeStop();
    }
}

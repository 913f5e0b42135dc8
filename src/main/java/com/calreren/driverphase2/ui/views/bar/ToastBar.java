/*
 * Builder collects an optional status code and a message. show inflates a new UndoBarView into the
 * activity's android.R.id.content container and fades it in. It also posts a delayed fade-out
 * whose end removes the view. Each show adds its own view, so quick repeated toasts overlap.
 * Animations use the nineoldandroids ObjectAnimator.
 */
package com.calreren.driverphase2.ui.views.bar;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calreren.driverphase2.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * A message bar without undo: it fades in at the bottom of the content view, stays a few seconds
 * and fades out. Status codes follow ProgressUndoBar: 1 shows the done icon, 2 the error icon.
 */
public class ToastBar {
    /**
     * Milliseconds from the start of the fade-in until the fade-out begins.
     */
    private static final int DURATION = 3000;

    public static class Builder {
        private final Activity activity;

        /**
         * Stays 0 unless the two-argument setMessage sets it, and 0 shows no status icon.
         */
        private int statusCode;

        private CharSequence message;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Leaves any status code set earlier unchanged.
         */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int statusCode, CharSequence message) {
            this.statusCode = statusCode;
            this.message = message;
            return this;
        }

        public void show() {
            final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            final UndoBarView view = (UndoBarView) LayoutInflater.from(activity)
                    .inflate(R.layout.driver_anywhere_bar, content, false);
            // This bar offers no undo, so the button is hidden before it appears.
            view.hideUndoButton();
            if (statusCode == ProgressUndoBar.ACTION_SUCCESS) {
                view.showStatusIcon(R.drawable.progress_done);
            } else if (statusCode == ProgressUndoBar.ACTION_ERROR) {
                view.showStatusIcon(R.drawable.progress_error);
            }
            view.setMessage(message);
            content.addView(view);

            ObjectAnimator.ofFloat(view, "alpha", 0, 1).start();
            // Posted on the bar itself, so the fade-out runs on the UI thread DURATION ms after
            // show.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view is removed after its fade and never reused; each show
                            // inflates a fresh one.
                            content.removeView(view);
                        }
                    });
                    anim.start();
                }
            }, DURATION);
        }
    }
}

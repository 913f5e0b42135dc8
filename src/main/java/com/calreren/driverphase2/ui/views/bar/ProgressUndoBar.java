package com.calreren.driverphase2.ui.views.bar;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.calreren.driverphase2.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.io.Serializable;

/**
 * A simple progressively timed undo bar that can be shown or hidden.
 */
public class ProgressUndoBar {
    /**
     * Action states for updateMessage; any other value restores the countdown layout with the undo
     * button.
     */
    public static final int ACTION_IN_PROGRESS = 0;
    public static final int ACTION_SUCCESS = 1;
    public static final int ACTION_ERROR = 2;
    public static final int DEFAULT_DURATION = 5000;

    protected final Context mContext;

    protected final UndoBarView mView;

    protected CharSequence mUndoMessage;

    protected CharSequence mProgressMessage;

    protected CharSequence mTimeoutMessage;

    protected Serializable mUndoToken;

    /**
     * Seconds left in the countdown; show() resets it from mDuration before each run.
     */
    protected int mTimeout = 5;

    protected int mDuration = DEFAULT_DURATION;

    protected final Handler mHandler;

    /* Listener reference to invoke callbacks on undo action */
    private Listener listener;

    {
        // Handler() binds to the looper of the constructing thread, so the bar must be built on a
        // looper thread, normally the UI thread that owns the views.
        mHandler = new Handler();
    }

    public static class Builder {
        private final Window window;

        private CharSequence message;

        private CharSequence progressMessage;

        private CharSequence timeoutMessage;

        private Serializable undoToken;

        private int duration = DEFAULT_DURATION;

        private Listener listener;

        public Builder(Activity activity) {
            window = activity.getWindow();
        }

        /**
         * Sets the message to be displayed.
         *
         * @param message Message to set.
         * @return this
         */
        public Builder setMessage(int message) {
            // Resolved at once, so the text is fixed to the configuration at the time of the call.
            this.message = window.getContext().getString(message);
            return this;
        }

        /**
         * Sets the message to be displayed.
         *
         * @param message Message to set.
         * @return this
         */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Sets the message to be displayed while the action is in progress.
         *
         * @param progressMessage Message to set.
         * @return this
         */
        public Builder setProgressMessage(CharSequence progressMessage) {
            this.progressMessage = progressMessage;
            return this;
        }

        public Builder setTimeoutMessage(CharSequence message) {
            this.timeoutMessage = message;
            return this;
        }

        /**
         * Sets an undo token to return to callbacks
         *
         * @param token Undo token
         * @return this
         */
        public Builder setUndoToken(Serializable token) {
            this.undoToken = token;
            return this;
        }

        /**
         * Sets the length of the countdown before the action starts.
         *
         * @param duration Duration in milliseconds
         * @return this
         */
        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Sets a listener to receive callback when actions are taken
         *
         * @param listener Listener to receive callbacks on actions
         * @return this
         */
        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Creates and shows a new UndoBar.
         *
         * @param animate Whether or not to animate the bar into view.
         */
        public void show(boolean animate) {
            final ProgressUndoBar undoBar = create();
            undoBar.show(animate);
        }

        /**
         * Creates and shows a new UndoBar with animation.
         */
        public void show() {
            show(true);
        }

        /**
         * Creates the {@link ProgressUndoBar} with the supplied message token and duration.
         *
         * @return {@link ProgressUndoBar}
         */
        public ProgressUndoBar create() {
            final ProgressUndoBar undoBar = new ProgressUndoBar(window);
            undoBar.setUndoToken(undoToken);
            undoBar.setListener(listener);
            undoBar.setMessage(message);
            undoBar.setProgressMessage(progressMessage);
            undoBar.setDuration(duration);
            undoBar.setTimeoutMessage(timeoutMessage);
            return undoBar;
        }
    }

    public ProgressUndoBar(Activity activity) {
        this(activity.getWindow());
    }

    public ProgressUndoBar(Window window) {
        mContext = window.getContext();
        mView = getView(window);
        mView.setOnUndoClickListener(undoClickListener);
        // Starts gone at alpha 0, so nothing is visible until show() is called.
        hide(false, false);
    }

    /**
     * Sets an undo token to return to the callbacks
     *
     * @param token Serializable token object
     */
    public void setUndoToken(Serializable token) {
        mUndoToken = token;
    }

    /**
     * Sets the message to be displayed.
     *
     * @param message Message to set.
     */
    public void setMessage(CharSequence message) {
        mUndoMessage = message;
    }

    /**
     * Sets the message to be displayed on progress updates
     *
     * @param message Message to set
     */
    public void setProgressMessage(CharSequence message) {
        mProgressMessage = message;
    }

    public void setTimeoutMessage(CharSequence message) {
        mTimeoutMessage = message;
    }

    /**
     * Sets the length of the countdown before the action starts.
     *
     * @param duration Duration in milliseconds
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    protected UndoBarView getView(Window window) {
        ViewGroup decorView = (ViewGroup) window.getDecorView();

        // Prefer the content frame so the bar sits in the app's content area; fall back to the
        // decor view when there is none.
        final ViewGroup content = (ViewGroup) decorView.findViewById(android.R.id.content);
        if (content != null) {
            decorView = content;
        }

        final LayoutInflater inflater = LayoutInflater.from(decorView.getContext());
        // Inflating against the parent without attaching gives the view that parent's layout
        // params; addView then attaches it.
        final UndoBarView view = (UndoBarView) inflater
                .inflate(R.layout.driver_anywhere_bar, decorView, false);

        decorView.addView(view);

        return view;
    }

    /**
     * Hides the UndoBar with a delayed fade-out animation.
     */
    public void hide() {
        onHide();
    }

    public void show(boolean animate) {
        // The countdown, and with it the action, only runs when a timeout message is set;
        // otherwise the bar is just shown.
        mView.setButtonLabel(R.string.undo);
        mView.setMessage(mUndoMessage);
        // A fade-out still pending from an earlier hide() would hide this showing.
        mHandler.removeCallbacks(fadeOutTask);

        // set up the timeout
        if (mTimeoutMessage != null) {
            // Clears any pending tick so a second show() does not run two countdowns at once.
            mHandler.removeCallbacks(countdownTask);
            // Integer division truncates before rounding: 5500 ms gives 5 ticks, and anything
            // under 1000 ms gives 0, which starts the action on the first run.
            mTimeout = Math.round(mDuration / 1000);
            mHandler.post(countdownTask);
        }

        mView.setVisibility(View.VISIBLE);
        if (animate) {
            animateIn();
        } else {
            // hide(false, false) leaves alpha at 0, so a show without animation must restore it.
            ViewHelper.setAlpha(mView, 1);
        }
    }

    protected void animateIn() {
        final ObjectAnimator anim = ObjectAnimator
                .ofFloat(mView, "alpha", 0, 1);
        anim.start();
    }

    /**
     * Starts the animation to hide the bar.
     *
     * @param animate True to animate the action, false to immediately complete.
     * @param delay   True to delay the animation slightly.
     */
    public void hide(boolean animate, boolean delay) {
        // Cancelling the countdown means that hiding before it reaches zero keeps the action from
        // starting.
        mHandler.removeCallbacks(countdownTask);
        if (animate) {
            if (delay) {
                // The delayed fade is cancelled by a show() before it runs.
                mHandler.postDelayed(fadeOutTask, 1000);
            } else {
                animateOut();
            }
        } else {
            ViewHelper.setAlpha(mView, 0);
            mView.setVisibility(View.GONE);
            mUndoMessage = null;
            mUndoToken = null;
        }
    }

    private final Runnable fadeOutTask = new Runnable() {
        @Override
        public void run() {
            animateOut();
        }
    };

    private final Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            // Each tick shows mTimeout through mTimeoutMessage, which needs one integer
            // placeholder such as %d, then reschedules itself a second later. With 5000 ms it
            // shows 5, 4, 3, 2, 1, and the sixth run, about five seconds after show(), switches to
            // progress.
            if (mTimeout > 0) {
                if (mView != null) {
                    mView.setMessage(String.format(mTimeoutMessage.toString(), mTimeout));
                }
                mHandler.postDelayed(countdownTask, 1000);
                mTimeout--;
            } else {
                // mProgressMessage must be set whenever a timeout message is, since it is
                // dereferenced here.
                if (mView != null) updateMessage(ACTION_IN_PROGRESS, mProgressMessage.toString());
                // onActionStart runs in a later turn of the message loop, after this tick has
                // returned and the progress state is shown.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onActionStart();
                    }
                });
            }
        }
    };

    /**
     * Also stores message as mUndoMessage, and switches the bar between the progress, success,
     * error and countdown layouts.
     */
    public void updateMessage(int action, String message) {
        mUndoMessage = message;
        if (mView != null) {
            if (action == ACTION_IN_PROGRESS) {
                mView.showProgress();
                mView.hideStatusIcon();
                mView.hideUndoButton();
            } else if (action == ACTION_SUCCESS) {
                mView.hideProgress();
                mView.showStatusIcon(R.drawable.progress_done);
                mView.hideUndoButton();
            } else if (action == ACTION_ERROR) {
                mView.hideProgress();
                mView.showStatusIcon(R.drawable.progress_error);
                mView.hideUndoButton();
            } else {
                // any other action: countdown state
                mView.hideProgress();
                mView.hideStatusIcon();
                mView.showUndoButton();
            }
            mView.setMessage(message);
        }
    }

    protected void animateOut() {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(mView, "alpha", 1, 0);

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared only when the fade ends; onAnimationCancel leaves the view and the token
                // as they are. The faded bar leaves the screen's views.
                mView.setVisibility(View.GONE);
                if (mView.getParent() != null) {
                    ((ViewGroup) mView.getParent()).removeView(mView);
                }
                mUndoMessage = null;
                mUndoToken = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        anim.start();
    }

    protected void onActionStart() {
        safelyNotifyActionStart();
    }

    protected void onHide() {
        hide(true, true);
        safelyNotifyOnHide();
        // Dropped after notifying, so no further callbacks reach it.
        listener = null;
    }

    private final View.OnClickListener undoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onUndo();
        }
    };

    protected void onUndo() {
        // The token is only cleared when the fade-out ends, so the listener still receives it
        // below.
        hide(true, false);
        safelyNotifyOnUndo();
    }

    // Listener safe calls //

    /**
     * Safely notifies the listener that the action is now in progress
     */
    protected void safelyNotifyActionStart() {
        if (listener != null) {
            listener.onActionStart(this);
        }
    }

    /**
     * Safely notifies the listener that the UndoBar is hidden.
     */
    protected void safelyNotifyOnHide() {
        if (listener != null) {
            listener.onHide();
        }
    }

    /**
     * Safely notifies the listener that the undo was clicked.
     */
    protected void safelyNotifyOnUndo() {
        if (listener != null) {
            listener.onUndo(mUndoToken);
        }
    }

    /**
     * This allows for a callback interface to receive notifications.
     *
     * @param listener Listener to receive notifications
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onActionStart passes the bar so the listener can report success or error through
     * updateMessage.
     */
    public interface Listener {
        /**
         * Called when the action has started.
         */
        void onActionStart(ProgressUndoBar undoBar);

        /**
         * Called when the bar hides
         */
        void onHide();

        /**
         * Called when the undo is clicked.
         */
        void onUndo(Serializable token);
    }

}

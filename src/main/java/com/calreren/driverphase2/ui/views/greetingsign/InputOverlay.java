/*
 * Shows an accessory view in a PopupWindow above an activity's soft keyboard. A global layout
 * listener measures how far the visible frame ends above the root view's bottom, treats that as
 * the keyboard height, and passes it to updateAccessory. updateAccessory has the
 * SetupScreenPositionCallback fill the shared ScreenPosition and then shows, moves or dismisses
 * the popup. onResume registers the listener once and builds the popup, onPause drops the content
 * view and the popup, and onDestroy unregisters the listener.
 */
package com.calreren.driverphase2.ui.views.greetingsign;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

public class InputOverlay {
    private boolean paused;
    private boolean accessoryVisible;
    private boolean needsInputMethod;

    // Do not keep direct references to overlay-related app objects, to prevent leaks
    private WeakReference<Activity> activityRef;
    private SetupScreenPositionCallback setupCallback;

    private PopupWindow popupWindow;
    private View contentView;
    private OverlayLayoutListener layoutListener;
    private ScreenPosition screenPosition;
    /**
     * Last measured keyboard height in pixels; showAccessory and hideAccessory reuse it between
     * layout passes.
     */
    private int keyboardHeight;
    private int bottomInset;
    /**
     * 75 dp in pixels, for example 150 px at density 2.0. A smaller gap counts as no keyboard.
     */
    private int keyboardThresholdPx;

    public interface SetupScreenPositionCallback {
        void setupScreenPosition(ScreenPosition screenPositionInfo, int keyboardHeight, int bottomInset);
    }

    public InputOverlay(Activity activity, boolean needsInputMethod, SetupScreenPositionCallback setupScreenPositionCallback) {
        activityRef = new WeakReference<>(activity);
        setupCallback = setupScreenPositionCallback;
        paused = true;
        this.needsInputMethod = needsInputMethod;
    }

    public void onResume(Activity activity, View accessoryView) {
        activityRef = new WeakReference<>(activity);

        if (activityRef.get() == null) {
            Log.d("INPUT_ACCESSORY", "InputOverlay.onResume, weakActivity is null");
            return;
        }

        // Create global listener for keyboard on resume
        if (layoutListener == null) {
            keyboardThresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, activityRef.get().getResources().getDisplayMetrics());
            layoutListener = new OverlayLayoutListener(this);
            activityRef.get().findViewById(android.R.id.content).getViewTreeObserver()
                    .addOnGlobalLayoutListener(layoutListener);
        }

        // Look up content view and create popup window (only once)
        contentView = activityRef.get().findViewById(android.R.id.content);

        // Created once with x offset 0, y offset equal to the keyboard height, match-parent width
        // and wrap-content height; the callback may change these before they size the popup below.
        ensureScreenPosition();
        setupCallback.setupScreenPosition(screenPosition, keyboardHeight, bottomInset);
        // onPause nulls the popup, so each resume after a pause builds a new one around the
        // accessory view passed in.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(accessoryView, screenPosition.width, screenPosition.height);
            if (!needsInputMethod) {
                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            }
        }
        paused = false;
    }

    public void onPause() {
        // With contentView cleared, the layout listener and updateAccessory return early until the
        // next onResume.
        contentView = null;
        dismissPopup();
        paused = true;
    }

    public void onDestroy() {
        // Release resources
        if (contentView == null && activityRef.get() != null) {
            // onPause clears contentView, so the content view is looked up again here so the
            // listener can still be removed from its observer.
            contentView = activityRef.get().findViewById(android.R.id.content);
        }

        if (contentView != null && contentView.getViewTreeObserver() != null) {
            // removeOnGlobalLayoutListener exists from API 16; older releases only offer
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }

        contentView = null;
    }

    public void showAccessory() {
        accessoryVisible = true;
        updateAccessory(keyboardHeight, bottomInset);
    }

    public void hideAccessory() {
        accessoryVisible = false;
        updateAccessory(keyboardHeight, bottomInset);
    }

    /**
     * The measurements are stored before the early returns, so later show or hide calls still use
     * the latest values.
     */
    private void updateAccessory(int keyboardHeight, int bottomInset) {
        this.keyboardHeight = keyboardHeight;
        this.bottomInset = bottomInset;

        // Guard against illegal operations
        if (activityRef.get() == null) {
            dismissPopup();
            return;
        }

        if (contentView == null || popupWindow == null) {
            return;
        }

        // Dismiss or update position and view
        if (!accessoryVisible) {
            popupWindow.dismiss();
        } else {
            if (setupCallback != null) {
                setupCallback.setupScreenPosition(screenPosition, keyboardHeight, bottomInset);
            }

            // showAtLocation needs the anchor attached to a window; without a token the call is
            // skipped until a later layout pass.
            if (contentView.getWindowToken() != null) {
                if (!popupWindow.isShowing()) {
                    popupWindow.showAtLocation(contentView, Gravity.BOTTOM, screenPosition.xOffset, screenPosition.yOffset);
                }
                // Runs on every pass while the popup is visible, so a new keyboard height or
                // callback result moves and resizes the popup that is already showing.
                popupWindow.update(screenPosition.xOffset, screenPosition.yOffset, screenPosition.width, screenPosition.height, true);
            }
        }
    }

    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow.setContentView(null);
            popupWindow = null;
        }
    }

    private void ensureScreenPosition() {
        if (screenPosition == null) {
            screenPosition = new ScreenPosition();
            screenPosition.xOffset = 0;
            screenPosition.yOffset = keyboardHeight;
            screenPosition.width = ViewGroup.LayoutParams.MATCH_PARENT;
            screenPosition.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Static and holding the overlay weakly, so the observer, which keeps this listener until
     * onDestroy, does not keep the overlay alive.
     */
    static class OverlayLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        // reference to the Overlay with leak protection
        private WeakReference<InputOverlay> overlayRef;

        private OverlayLayoutListener(InputOverlay overlay) {
            overlayRef = new WeakReference<>(overlay);
        }

        @Override
        public void onGlobalLayout() {
            if (overlayRef.get() == null) {
                Log.d("INPUT_ACCESSORY", "InputOverlay, leaked Global layout listener");

                return;
            }

            InputOverlay overlay = overlayRef.get();

            View contentView = overlay.contentView;
            Activity activity = overlay.activityRef.get();

            if (contentView == null || activity == null) {
                return;
            }

            // Get current visible content frame
            Rect windowVisibleDisplayFrame = new Rect();
            contentView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
            int visibleContentBottom = windowVisibleDisplayFrame.bottom;

            int contentBottom = contentView.getRootView().getHeight();
            // Example: a root height of 1920 and a visible bottom of 1100 give 820, which counts
            // as a keyboard.
            int heightDiff = contentBottom - visibleContentBottom;

            overlay.screenPosition.screenHeight = windowVisibleDisplayFrame.height();
            overlay.screenPosition.screenWidth = windowVisibleDisplayFrame.width();

            // Difference between the root view height and the display height
            int translucentInsets = 0;

            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Point realSize = new Point();

            windowManager.getDefaultDisplay().getSize(realSize);
            translucentInsets = contentBottom - realSize.y;

            overlay.updateAccessory(heightDiff, translucentInsets);

            if (overlay.popupWindow == null) {
                return;
            }

            // updateAccessory may just have shown the popup; below the threshold it is dismissed
            // but kept for a later pass.
            if (heightDiff < overlay.keyboardThresholdPx) {
                overlay.popupWindow.dismiss();
            }
        }
    }

    /**
     * Shared between the overlay and the callback. The callback writes the offsets and size, the
     * layout listener writes the visible screen size, and the popup reads them.
     */
    public static class ScreenPosition {
        public int xOffset;
        public int yOffset;
        public int width;
        public int height;
        public int screenWidth; // Visible screen width
        public int screenHeight; // Visible screen height

        @Override
        public String toString() {
            return "xOffset: " + xOffset + ", yOffset: " + yOffset + ", width: " + width + ", height: " + height
                    + ", screenWidth: " + screenWidth + ", screenHeight: " + screenHeight;
        }
    }
}

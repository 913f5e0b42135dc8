/*
 * Shows a round clear icon as the right compound drawable and keeps it in step with the text.
 * Every edit runs onTextChanged, which calls updateClearIcon to set or remove the icon while
 * keeping the other three drawables. onTouchEvent treats a finger lifted over the icon's strip at
 * the right edge as the clear tap and consumes it.
 */
package com.dradavex.clearedittext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.calreren.driverphase2.R;

/**
 * An EditText with a clear button at its right end, shown while it holds text. Tapping the button
 * tells the ClearEditTextListener and, with auto clear on (the default), empties the field.
 */
public class ClearEditText extends EditText {

    public interface ClearEditTextListener {
        void didClearText();
    }

    private GradientDrawable clearIcon;
    private boolean autoClear = true;
    private ClearEditTextListener clearEditListener;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 20 dp in pixels, 40 px at density 2. setSize makes this the oval's intrinsic size, which
        // both the drawn bounds and the touch area use.
        final int size = (int) (20 * getResources().getDisplayMetrics().density);
        clearIcon = new GradientDrawable();
        clearIcon.setShape(GradientDrawable.OVAL);
        clearIcon.setColor(getResources().getColor(R.color.clear_edit_icon));
        clearIcon.setSize(size, size);
        // Needed for text set during the super constructor: the icon did not exist then, so that
        // update was skipped.
        updateClearIcon();
    }

    public void setClearEditListener(ClearEditTextListener listener) {
        this.clearEditListener = listener;
    }

    /**
     * With auto clear off, a tap on the button only notifies; the listener then calls clearText.
     */
    public void setAutoClear(boolean autoClear) {
        this.autoClear = autoClear;
    }

    public void clearText() {
        // Goes through setText, so onTextChanged runs and the icon is removed.
        setText("");
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    private void updateClearIcon() {
        // Called from the super constructor too, before the icon exists.
        if (clearIcon != null) {
            final Drawable[] drawables = getCompoundDrawables();
            // Slot 2 is the right drawable; the left, top and bottom drawables already set are
            // passed back unchanged.
            setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], length() > 0 ? clearIcon : null, drawables[3]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the up event counts, anywhere in the strip from the icon's left edge to the right
        // border. Example: in a 300 px field with 10 px right padding and a 40 px icon, any x from
        // 250 up qualifies.
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            if (autoClear) {
                clearText();
            }
            if (clearEditListener != null) {
                clearEditListener.didClearText();
            }
            // Consuming the tap, even with auto clear off, keeps EditText from moving the cursor
            // there.
            return true;
        }
        return super.onTouchEvent(event);
    }
}

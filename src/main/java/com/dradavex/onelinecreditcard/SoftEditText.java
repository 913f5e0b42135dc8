/*
 * An EditText that wraps the keyboard's input connection so a single BackspaceListener hears each
 * backspace key-down, whether the keyboard sends a delete key event or a one-character backward
 * deleteSurroundingText. The deletion itself still goes through to the normal connection.
 */
package com.dradavex.onelinecreditcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * Works like an edittext, but has a listener for deletions that does not rely on a text change
 */
public class SoftEditText extends EditText {

    public interface BackspaceListener {
        void onBackspacePressed();
    }

    private BackspaceListener backspaceListener;

    public SoftEditText(Context context) {
        super(context);
    }

    public SoftEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * There is one slot, so each call replaces the previous listener.
     */
    public void addBackspaceListener(BackspaceListener listener) {
        this.backspaceListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The wrapper is marked mutable and sends every call on to the connection that EditText
        // creates.
        return new SoftEditText.BackspaceInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    class BackspaceInputConnection extends InputConnectionWrapper {

        public BackspaceInputConnection(InputConnection mTarget, boolean mutable) {
            super(mTarget, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN) {
                // The check runs on key-down only, so a key-down and key-up pair notifies once.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && backspaceListener != null) {
                    backspaceListener.onBackspacePressed();
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Only a one-character backward delete is turned into delete key events. It returns
            // true only when both events are accepted, and the key-up is not sent if the key-down
            // fails. Other lengths pass straight through without notifying the listener.
            if (beforeLength == 1 && afterLength == 0) {
                return (sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}

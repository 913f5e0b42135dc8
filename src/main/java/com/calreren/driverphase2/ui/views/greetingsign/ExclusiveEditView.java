/*
 * Lets the user edit a TextView's text in an overlay. open copies the text and styling into an
 * inner EditText, focuses it and shows the soft keyboard. The user finishes with the IME done
 * action, with Enter, or with the button, or cancels with the back key. Each of these paths
 * reports to the DoneListener and clears touch focusability on the field; only the button also
 * hides the keyboard itself. The host reads the edited text through getEditText.
 */
package com.calreren.driverphase2.ui.views.greetingsign;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.utils.EditTextUtils;

public class ExclusiveEditView extends FrameLayout {
    /**
     * Set in initViews, which every constructor calls, so the public methods can rely on it.
     */
    private EditText editText;
    private DoneListener doneListener;

    public ExclusiveEditView(Context context) {
        super(context);

        initViews(context);
    }

    public ExclusiveEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public ExclusiveEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    public void setOnDoneListener(DoneListener doneListener) {
        this.doneListener = doneListener;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Clearing first makes the copied text replace whatever an earlier open left in the field.
     * Text, text colour, hint, hint colour and typeface are all copied from the source view.
     */
    public void open(TextView textView) {
        editText.setText("");
        editText.append(textView.getText());
        editText.setTextColor(textView.getCurrentTextColor());
        editText.setHint(textView.getHint());
        editText.setHintTextColor(textView.getCurrentHintTextColor());
        editText.setTypeface(textView.getTypeface());
        // toggleUnderline flips the flag with XOR, so it runs only when the two views disagree;
        // calling it every time would undo a match.
        if (EditTextUtils.isUnderline(editText) != EditTextUtils.isUnderline(textView)) {
            EditTextUtils.toggleUnderline(editText);
        }
        // The done, cancel and button paths clear this flag, so each open must set it again before
        // focus is requested.
        editText.setFocusableInTouchMode(true);

        openKeyboard();
    }

    private void initViews(Context context) {
        addView(LayoutInflater.from(context).inflate(R.layout.view_exclusive_edit, ExclusiveEditView.this, false));

        editText = (EditText) findViewById(R.id.edit_text);
        // Only the up event of a back press runs onCancel, once per press. Returning false keeps
        // the default back handling.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (doneListener != null) {
                        doneListener.onCancel();
                        editText.setFocusableInTouchMode(false);
                    }
                }

                return false;
            }
        });
        // IME actions often arrive with a null event, so the event is checked before its key code
        // is read. Returning false keeps the default editor-action handling.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (doneListener != null) {
                        doneListener.onDone();
                        editText.setFocusableInTouchMode(false);
                    }
                }

                return false;
            }
        });

        // Only this path closes the keyboard itself, and only when a listener is set.
        findViewById(R.id.button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doneListener != null) {
                    doneListener.onDone();
                    editText.setFocusableInTouchMode(false);

                    closeKeyboard();
                }
            }
        });
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void openKeyboard() {
        Context context = editText.getContext();
        // The input method manager shows the keyboard only for a focused view, so focus is
        // requested first.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public interface DoneListener {
        void onCancel();
        void onDone();
    }
}

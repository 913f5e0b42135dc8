/*
 * Base watcher for a single input field. The constructor limits input to maxLength and registers
 * the instance for both text changes and backspace. After each change it tells the
 * SmartTextListener whether the field was cleared or filled to maxLength, and then that it
 * changed.
 */
package com.dradavex.onelinecreditcard.watchers;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.dradavex.onelinecreditcard.SoftEditText;

@SuppressWarnings({"weakerAccess", "unused"})


public class SmartTextWatcher implements TextWatcher, SoftEditText.BackspaceListener {

    public interface SmartTextListener {
        void onTextEntered();
        void onTextCleared();
        void onTextChanged();
    }

    protected SmartTextListener listener;
    protected SoftEditText editText;
    protected int maxLength;

    public SmartTextWatcher(SoftEditText editText, int maxLength) {
        this.maxLength = maxLength;
        this.editText = editText;
        // setFilters replaces any filters the field already had.
        this.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        initListener();
    }

    public void clearListeners() {
        editText.removeTextChangedListener(this);
        editText.addBackspaceListener(null);
    }

    public void initListener() {
        editText.addTextChangedListener(this);
        editText.addBackspaceListener(this);
    }
    public void setSmartTextListener(SmartTextListener listener) {
        this.listener = listener;
    }

    // Changes only the length that counts as complete; the LengthFilter installed by the
    // constructor keeps the old limit.
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Reads the field itself rather than the editable. At most one of cleared or entered
        // fires, and onTextChanged always follows.
        if(listener != null) {
            if (TextUtils.isEmpty(editText.getText().toString())) {
                listener.onTextCleared();
            } else if (!TextUtils.isEmpty(editText.getText().toString()) && editText.getText().toString().length() >= maxLength) {
                listener.onTextEntered();
            }
            listener.onTextChanged();
        }
    }
    @Override
    public void onBackspacePressed() {
        // Reports onTextCleared only if the field is empty when the backspace callback arrives, so
        // callers learn of a backspace on an empty field.
        if(TextUtils.isEmpty(editText.getText().toString())) {
            if(listener != null) {
                listener.onTextCleared();
            }
        }
    }
}

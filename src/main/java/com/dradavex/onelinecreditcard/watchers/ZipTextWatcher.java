/*
 * A length-limited field that turns typed letters into upper case and keeps all the base class's
 * notifications.
 */
package com.dradavex.onelinecreditcard.watchers;

import android.text.InputFilter;

import com.dradavex.onelinecreditcard.SoftEditText;

@SuppressWarnings({"weakerAccess", "unused"})


public class ZipTextWatcher extends SmartTextWatcher {

    public ZipTextWatcher(SoftEditText editText, int maxLength) {

        super(editText, maxLength);

        // Runs after super and replaces its filter array, so the length filter has to be repeated
        // alongside AllCaps.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) ,
                new InputFilter.AllCaps()});
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }
}

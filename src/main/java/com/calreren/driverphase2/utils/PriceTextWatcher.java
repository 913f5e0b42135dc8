/*
 * Keeps an EditText formatted as a dollar amount while the user types, reading every digit entered
 * as cents. beforeTextChanged saves the length and cursor position. afterTextChanged rewrites the
 * text through StringHelper.formatPrice, then places the cursor using those saved values.
 */
package com.calreren.driverphase2.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class PriceTextWatcher implements TextWatcher {
    private EditText editText;

    /**
     * The text this watcher last wrote; incoming text equal to it is left alone.
     */
    private String lastFormatted;
    private boolean cursorAtEnd;
    private int lastCursor;
    private int lastLength;

    public PriceTextWatcher(EditText editText) {
        this.editText = editText;

        // Attaches itself, so constructing it is enough to start formatting.
        this.editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastLength = editText.getText().length();
        lastCursor = editText.getSelectionStart();
        cursorAtEnd = this.editText.getSelectionStart() == this.editText.getText().length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (!text.equals(lastFormatted)) {
            // Detached while setting the text, since setText would otherwise call this method
            // again.
            this.editText.removeTextChangedListener(this);

            // All digits are read as cents. After "$0.05" the user types 0, giving "$0.050"; the
            // digits 0050 are 50 cents, shown as "$0.50".
            String cleanString = text.replaceAll("[$,.]", "");
            double parsed = 0;

            if (!TextUtils.isEmpty(cleanString)) {
                parsed = Double.parseDouble(cleanString);
            }

            String formatted = "";
            // Zero or empty input clears the field instead of showing $0.00.
            if (parsed > 0) {
                formatted = StringHelper.formatPrice(parsed / 100, true);
            }

            lastFormatted = formatted;

            this.editText.setText(formatted);

            // Formatting can add or drop separators. After a shorter result the cursor moves back
            // one (to the end when that lies past the text), and after a longer one it moves
            // forward one, as long as the new position lies within the text.
            if (cursorAtEnd) {
                this.editText.setSelection(this.editText.getText().toString().length());
            } else if (lastLength > this.editText.getText().length() && lastCursor - 1 > 0) {
                if (lastCursor >= this.editText.getText().length()) {
                    this.editText.setSelection(this.editText.getText().length());
                } else {
                    this.editText.setSelection(lastCursor - 1);
                }
            } else if (lastLength < this.editText.getText().length() && lastCursor + 1 <= this.editText.getText().length()) {
                this.editText.setSelection(lastCursor + 1);
            } else {
                this.editText.setSelection(lastCursor);
            }

            this.editText.addTextChangedListener(this);
        }
    }
}

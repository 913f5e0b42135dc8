/*
 * Keeps an expiry field in MM/YY form. Each edit is reduced to its digits, cut to four, corrected
 * and written back with a slash after the month. Writing back through replace triggers
 * afterTextChanged again. On that pass the text equals previousText, so formatting is skipped and
 * onTextEntered is reported once the field reaches maxLength. Both passes call onTextChanged.
 */
package com.dradavex.onelinecreditcard.watchers;

import android.text.Editable;
import android.text.TextUtils;

import com.dradavex.onelinecreditcard.SoftEditText;

import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings({"weakerAccess", "unused"})


public class ExpirationDateTextWatcher extends SmartTextWatcher {
    private String previousText = "";

    public ExpirationDateTextWatcher(SoftEditText editText, int maxLength) {
        super(editText, maxLength);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(!(previousText.equalsIgnoreCase(s.toString()))) {
            String digits = s.toString().replaceAll("[^0-9]", "");
            StringBuilder text = new StringBuilder(digits);
            if(text.length()>4) text.delete(4, text.length());
            // A lone first digit above 1 can only start months 02 to 09, so "5" becomes "05".
            if (digits.length() == 1 && Integer.parseInt(digits) > 1) {
                digits = "0" + digits;
                text = new StringBuilder(digits);
            }
            // A month of 00 or above 12 loses its second digit, so "13" becomes "1".
            if (digits.length() == 2 && (Integer.parseInt(digits) > 12 || Integer.parseInt(digits) == 0)) {
                digits = digits.substring(0, digits.length() - 1);
                text = new StringBuilder(digits);
            }
            if (text.length() > 2) text.insert(2, '/');
            // Once a full year is entered, a past date loses its last digit: "0120" turns into
            // "01/2" when the current year is later than 2020.
            if (digits.length() > 3) {
                int expMonth = Integer.parseInt(digits.substring(0, 2));
                int expYear = Integer.parseInt(digits.substring(2, digits.length()));
                boolean expired = isExpired(expMonth, expYear);
                if (expired) {
                    digits = digits.substring(0, digits.length()-1);
                    text = new StringBuilder(digits);
                    if(digits.length()>1) text.insert(2, '/');
                }
            }
            previousText = text.toString();
            s.replace(0, s.length(), previousText);
        } else {
            if (!TextUtils.isEmpty(editText.getText().toString()) && editText.getText().toString().length() >= maxLength) {
                if (listener != null) {
                    listener.onTextEntered();
                }
            }
        }
        if (listener != null) {
            listener.onTextChanged();
        }
    }
    private boolean isExpired(int expMonth, int expYear) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        boolean expired = false;
        if (isYearPast(expYear)) {
            expired = true;
        } else if (expandYear(expYear) == calendar.get(Calendar.YEAR)) {
            int month = calendar.get(Calendar.MONTH);
            // Calendar.MONTH counts from 0, hence the +1, so a card that expires in the current
            // month still passes.
            if (expMonth < (month + 1)) {
                expired = true;
            }
        }
        return expired;
    }

    private boolean isYearPast(int expYear) {
        if (expandYear(expYear) < Calendar.getInstance().get(Calendar.YEAR)) {
            return true;
        }
        return false;
    }

    private int expandYear(int expYear) {
        if (expYear >= 0 && expYear < 100) {
            final String year = Integer.toString(Calendar.getInstance(Locale.US).get(Calendar.YEAR));
            // The year is prefixed with the first two digits of the current year, so 27 becomes
            // 2027 in any year from 2000 to 2099.
            expYear = Integer.parseInt(year.substring(0, 2) + expYear);
        }
        return expYear;
    }
}

// Stand-in for betterpickers' calendar date picker (the served 1.5.3/1.5.4 lack setMinDate/
// setMaxDate and their resources fail aapt): a support DialogFragment that shows the platform's
// DatePickerDialog, limited to the year range and the min/max dates, and hands the picked date
// (month 0-11) to its OnDateSetListener.
package com.doomonafireball.betterpickers.calendardatepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class CalendarDatePickerDialog extends DialogFragment {
    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    private static final String KEY_MIN = "min_millis";
    private static final String KEY_MAX = "max_millis";

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    /**
     * Left unset, the stub puts no limit on the year, where betterpickers defaults to the years
     * 1900 to 2100.
     */
    private int minYear = Integer.MIN_VALUE;
    private int maxYear = Integer.MAX_VALUE;
    private Calendar minDate;
    private Calendar maxDate;

    public CalendarDatePickerDialog() {
    }

    public static CalendarDatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear,
                                                       int dayOfMonth) {
        CalendarDatePickerDialog dialog = new CalendarDatePickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    /**
     * Betterpickers throws IllegalArgumentException when endYear is not after startYear or either
     * year falls outside 1900 to 2100; the stub accepts any pair.
     */
    public void setYearRange(int startYear, int endYear) {
        minYear = startYear;
        maxYear = endYear;
        storeLimits();
    }

    public void setMinDate(Calendar calendar) {
        minDate = calendar;
        storeLimits();
    }

    public void setMaxDate(Calendar calendar) {
        maxDate = calendar;
        storeLimits();
    }

    /** The tighter of year range and min/max date, kept in the arguments for a re-created dialog. */
    private void storeLimits() {
        long min = Long.MIN_VALUE;
        long max = Long.MAX_VALUE;
        if (minYear != Integer.MIN_VALUE) {
            Calendar start = Calendar.getInstance();
            start.clear();
            start.set(minYear, Calendar.JANUARY, 1);
            min = start.getTimeInMillis();
        }
        if (maxYear != Integer.MAX_VALUE) {
            Calendar end = Calendar.getInstance();
            end.clear();
            end.set(maxYear + 1, Calendar.JANUARY, 1);
            max = end.getTimeInMillis() - 1;
        }
        if (minDate != null) min = Math.max(min, minDate.getTimeInMillis());
        if (maxDate != null) max = Math.min(max, maxDate.getTimeInMillis());
        getArguments().putLong(KEY_MIN, min);
        getArguments().putLong(KEY_MAX, max);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (listener != null) {
                    listener.onDateSet(CalendarDatePickerDialog.this, year, month, dayOfMonth);
                }
            }
        }, args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY));
        DatePicker picker = dialog.getDatePicker();
        if (args.containsKey(KEY_MIN) && args.getLong(KEY_MIN) != Long.MIN_VALUE) {
            picker.setMinDate(args.getLong(KEY_MIN));
        }
        if (args.containsKey(KEY_MAX) && args.getLong(KEY_MAX) != Long.MAX_VALUE) {
            picker.setMaxDate(args.getLong(KEY_MAX));
        }
        return dialog;
    }
}

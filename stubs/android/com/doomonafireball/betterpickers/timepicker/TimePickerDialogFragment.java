// Stand-in for betterpickers' time picker fragment: a support DialogFragment that shows the
// platform's TimePickerDialog (starting at the current time, 12- or 24-hour, in the given theme
// when non-zero) and hands the picked time (hour 0-23) to its handlers.
package com.doomonafireball.betterpickers.timepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePickerDialogFragment extends DialogFragment {
    private static final String KEY_STYLE = "style_res_id";
    private static final String KEY_24H = "in_24h_mode";
    /** The reference handed to the handlers: none is set by this stand-in's builder. */
    private static final int NO_REFERENCE = -1;

    public interface TimePickerDialogHandler {
        void onDialogTimeSet(int reference, int hourOfDay, int minute);
    }

    private final List<TimePickerDialogHandler> handlers = new ArrayList<TimePickerDialogHandler>();

    public TimePickerDialogFragment() {
    }

    static TimePickerDialogFragment newInstance(int styleResId, boolean in24hMode, List<TimePickerDialogHandler> handlers) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_STYLE, styleResId);
        args.putBoolean(KEY_24H, in24hMode);
        fragment.setArguments(args);
        fragment.handlers.addAll(handlers);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Calendar now = Calendar.getInstance();
        // Uses the platform TimePickerDialog, preset to the current time, where betterpickers
        // shows its own keypad-style time picker.
        return new TimePickerDialog(getActivity(), args.getInt(KEY_STYLE), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                for (TimePickerDialogHandler handler : handlers) {
                    handler.onDialogTimeSet(NO_REFERENCE, hourOfDay, minute);
                }
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), args.getBoolean(KEY_24H));
    }
}

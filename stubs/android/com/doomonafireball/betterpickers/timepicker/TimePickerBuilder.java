// Stand-in for betterpickers' time picker builder (the served 1.5.3/1.5.4 lack setIn24hMode):
// collects the settings and shows a TimePickerDialogFragment in the given fragment manager.
package com.doomonafireball.betterpickers.timepicker;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class TimePickerBuilder {
    private static final String TAG = "time_dialog";

    private FragmentManager manager;
    private int styleResId;
    private boolean in24hMode;
    private final List<TimePickerDialogFragment.TimePickerDialogHandler> handlers =
            new ArrayList<TimePickerDialogFragment.TimePickerDialogHandler>();

    public TimePickerBuilder() {
    }

    public TimePickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public TimePickerBuilder setIn24hMode(boolean in24hMode) {
        this.in24hMode = in24hMode;
        return this;
    }

    public TimePickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    public TimePickerBuilder addTimePickerDialogHandler(TimePickerDialogFragment.TimePickerDialogHandler handler) {
        handlers.add(handler);
        return this;
    }

    /**
     * Betterpickers logs an error and returns when the manager or style is unset, and first
     * removes an earlier time_dialog fragment; the stub shows the dialog at once.
     */
    public void show() {
        TimePickerDialogFragment.newInstance(styleResId, in24hMode, handlers).show(manager, TAG);
    }
}

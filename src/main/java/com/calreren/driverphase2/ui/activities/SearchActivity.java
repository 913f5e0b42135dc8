/*
 * Collects trip search filters and returns them to the caller: a date range (a preset or custom
 * from/to dates), a confirmation number and a last name. They start from the launching intent's
 * extras and go back on submit under the same keys. The actionType value chooses which preset menu
 * appears, which default reset applies, and whether the date pickers look back (up to today) or
 * forward (from yesterday). The fields startDate, endDate and dateRange are shared state:
 * applyDateRange rewrites them from a preset code, onDateSet replaces one date and marks the range
 * custom, and returnFilter reads all three.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.dradavex.clearedittext.ClearEditText;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.utils.DateHelper;

import java.util.Calendar;

import org.joda.time.DateTime;

public class SearchActivity extends BaseActionBarActivity implements CalendarDatePickerDialog.OnDateSetListener {

    private EditText dateRangeInput;
    private EditText dateFromInput;
    private EditText dateToInput;
    private ClearEditText confirmationNumberInput;
    private ClearEditText lastNameInput;

    private Button submitButton;

    /**
     * Read from the "action" extra with a default of 1; 2 and 3 count as past actions in
     * isPastAction, and every other value counts as forward-looking.
     */
    private int actionType;
    /**
     * Preset code: 1, 2 and 3 look ahead; -2, -3, -15, -30, -60 and -90 look back; 0 or any other
     * value means the dates were picked by hand.
     */
    private int dateRange;

    /**
     * Both dates are set in onCreate from the extras or the current time, so the pickers and
     * returnFilter always have a value to read.
     */
    private DateTime startDate;
    private DateTime endDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);

        actionType = getIntent().getIntExtra("action", 1);
        // The default of 2 is "today and tomorrow", the same default that resetFilter uses
        // for other actions.
        dateRange = getIntent().getIntExtra("date_range", 2);
        // A missing extra reads as 0, so zero and absent are treated the same and fall back to
        // now.
        long start = getIntent().getLongExtra("date_start", 0);
        if (start != 0) {
            startDate = new DateTime(start);
        } else {
            startDate = new DateTime();
        }
        long end = getIntent().getLongExtra("date_end", 0);
        if (end != 0) {
            endDate = new DateTime(end);
        } else {
            endDate = new DateTime();
        }
        String confNumber = getIntent().getStringExtra("conf_number");
        String lastName = getIntent().getStringExtra("last_name");

        dateRangeInput = (EditText) findViewById(R.id.date_range_input);
        // With no key listener and no focus the field can't be typed into, so a tap only opens the
        // preset popup.
        dateRangeInput.setKeyListener(null);
        dateRangeInput.setFocusable(false);
        dateRangeInput.setClickable(true);
        dateRangeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateRangeMenu(dateRangeInput);
            }
        });
        dateFromInput = (EditText) findViewById(R.id.date_from_input);
        dateFromInput.setKeyListener(null);
        dateFromInput.setFocusable(false);
        dateFromInput.setClickable(true);
        dateFromInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is how onDateSet tells which date the picked day belongs to, so it must
                // match the string checked there.
                showDatePicker(startDate, "fragment_date_picker_start");
            }
        });
        dateToInput = (EditText) findViewById(R.id.date_to_input);
        dateToInput.setKeyListener(null);
        dateToInput.setFocusable(false);
        dateToInput.setClickable(true);
        dateToInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start field, but this tag makes onDateSet set the end date to 23:59
                // of the picked day.
                showDatePicker(endDate, "fragment_date_picker_end");
            }
        });
        confirmationNumberInput = (ClearEditText) findViewById(R.id.confirmation_number_input);
        if (confNumber != null) {
            confirmationNumberInput.setText(confNumber);
        }
        lastNameInput = (ClearEditText) findViewById(R.id.last_name_input);
        if (lastName != null) {
            lastNameInput.setText(lastName);
        }

        submitButton = (Button) findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnFilter();
            }
        });

        // Runs last because it writes into all three date fields. For a preset code it replaces
        // the dates that came in through the intent; only a custom code keeps them.
        applyDateRange(dateRange);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.date_range_context, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_reset) {
            resetFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDateRangeMenu(View v) {
        PopupMenu dateRangePopup = new PopupMenu(this, v);
        // Action 2 gets the closeout list and action 3 the past list (the second assignment
        // overrides the first); any other action gets the default list.
        int menuId = actionType == 2 ? R.menu.date_range_context_closeout : R.menu.date_range_context;
        menuId = actionType == 3 ? R.menu.date_range_context_past : menuId;
        dateRangePopup.getMenuInflater().inflate(menuId, dateRangePopup.getMenu());
        dateRangePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each item maps to one preset code. Returning false leaves the click unconsumed,
                // but the range has already been applied by then.
                int id = item.getItemId();
                if (id == R.id.today) {
                    applyDateRange(1);
                }
                if (id == R.id.today_tomorrow) {
                    applyDateRange(2);
                }
                if (id == R.id.this_week) {
                    applyDateRange(3);
                }
                if (id == R.id.today_yesterday) {
                    applyDateRange(-2);
                }
                if (id == R.id.last_week) {
                    applyDateRange(-3);
                }
                if (id == R.id.month_to_date) {
                    applyDateRange(-15);
                }
                if (id == R.id.past_30) {
                    applyDateRange(-30);
                }
                if (id == R.id.past_60) {
                    applyDateRange(-60);
                }
                if (id == R.id.past_90) {
                    applyDateRange(-90);
                }
                return false;
            }
        });
        dateRangePopup.show();
        dateRangeInput.requestFocus();
    }

    // positive ranges look ahead, negative ones look back, anything else is custom
    private void applyDateRange(int dateRange) {
        // Example: code 2 sets start to now and end to now plus one day; code -30 sets end to now
        // and start 30 days before it; code -15 runs from the first day of the current month to
        // now.
        if (dateRange == 1) {
            dateRangeInput.setText(getString(R.string.today));
            startDate = new DateTime();
            endDate = new DateTime();
        } else if (dateRange == 2) {
            dateRangeInput.setText(getString(R.string.today_tomorrow));
            startDate = new DateTime();
            endDate = startDate.plusDays(1);
        } else if (dateRange == 3) {
            dateRangeInput.setText(getString(R.string.this_week));
            startDate = new DateTime();
            endDate = DateHelper.getNextSunday(startDate);
        } else if (dateRange == -2) {
            dateRangeInput.setText(getString(R.string.today_yesterday));
            endDate = new DateTime();
            startDate = endDate.minusDays(1);
        } else if (dateRange == -3) {
            dateRangeInput.setText(getString(R.string.last_week));
            endDate = new DateTime();
            startDate = endDate.minusDays(10);
        } else if (dateRange == -15) {
            dateRangeInput.setText(getString(R.string.month_to_date));
            endDate = new DateTime();
            startDate = DateHelper.getFirstDayOfMonth(endDate);
        } else if (dateRange == -30) {
            dateRangeInput.setText(getString(R.string.past_30_days));
            endDate = new DateTime();
            startDate = endDate.minusDays(30);
        } else if (dateRange == -60) {
            dateRangeInput.setText(getString(R.string.past_60_days));
            endDate = new DateTime();
            startDate = endDate.minusDays(60);
        } else if (dateRange == -90) {
            dateRangeInput.setText(getString(R.string.past_90_days));
            endDate = new DateTime();
            startDate = endDate.minusDays(90);
        } else {
            dateRangeInput.setText(getString(R.string.custom));
        }
        // Stored even when the code is unknown, so returnFilter hands back exactly the code that
        // was applied.
        this.dateRange = dateRange;

        if (startDate != null) {
            dateFromInput.setText(DateHelper.getPrettyDate(startDate));
        }
        if (endDate != null) {
            dateToInput.setText(DateHelper.getPrettyDate(endDate));
        }
    }

    private void showDatePicker(DateTime date, String tag) {
        // Joda months run from 1 and the picker's from 0, as in Calendar, hence the -1 here and
        // the +1 in onDateSet.
        CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(SearchActivity.this, date.getYear(), date.getMonthOfYear() - 1,
                date.getDayOfMonth());
        calendarDatePickerDialog.setOnDateSetListener(SearchActivity.this);
        // For past actions the years offered run from one year before the date to its own year,
        // and no day after today can be picked. Otherwise they run from the date's year to the
        // next, and no day before yesterday can be picked.
        if (isPastAction()) {
            calendarDatePickerDialog.setYearRange(date.minusYears(1).getYear(), date.getYear());
            calendarDatePickerDialog.setMaxDate(Calendar.getInstance());
        } else {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            calendarDatePickerDialog.setYearRange(date.getYear(), date.plusYears(1).getYear());
            calendarDatePickerDialog.setMinDate(yesterday);
        }
        calendarDatePickerDialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        String tag = dialog.getTag();
        if ("fragment_date_picker_start".equalsIgnoreCase(tag)) {
            // The start is set to midnight and the end (below) to 23:59, so the whole of both
            // picked days falls inside the range.
            startDate = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
            dateFromInput.setText(DateHelper.getPrettyDate(startDate));
        }
        if ("fragment_date_picker_end".equalsIgnoreCase(tag)) {
            endDate = new DateTime(year, monthOfYear + 1, dayOfMonth, 23, 59);
            dateToInput.setText(DateHelper.getPrettyDate(endDate));
        }
        // Any manual pick turns the range custom (0), so a later applyDateRange(0) keeps the
        // picked dates instead of overwriting them.
        dateRange = 0;
        dateRangeInput.setText(getString(R.string.custom));
    }

    private void resetFilter() {
        // Defaults: action 2 resets to today and yesterday, action 3 to month to date, and any
        // other action to today and tomorrow; both text filters are then cleared.
        if (actionType == 2) {
            dateRange = -2;
        } else if (actionType == 3) {
            dateRange = -15;
        } else {
            dateRange = 2;
        }
        applyDateRange(dateRange);
        lastNameInput.setText("");
        confirmationNumberInput.setText("");
    }

    private void returnFilter() {
        Intent intent = new Intent();

        Bundle b = new Bundle();
        b.putInt("date_range", dateRange);
        // Dates are sent as epoch milliseconds under the keys onCreate reads, so passing this
        // bundle back in reopens the screen with the same filter.
        b.putLong("date_start", startDate.toDate().getTime());
        b.putLong("date_end", endDate.toDate().getTime());
        // Empty fields are left out of the bundle, so the caller gets no key at all rather than an
        // empty string.
        if (confirmationNumberInput.getText() != null && !TextUtils.isEmpty(confirmationNumberInput.getText().toString())) {
            b.putString("conf_number", confirmationNumberInput.getText().toString());
        }
        if (lastNameInput.getText() != null && !TextUtils.isEmpty(lastNameInput.getText().toString())) {
            b.putString("last_name", lastNameInput.getText().toString());
        }
        intent.putExtras(b);

        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean isPastAction() {
        if (actionType == 2) {
            return true;
        }
        if (actionType == 3) {
            return true;
        }
        return false;
    }

    @Override
    public void trackScreenView() {
        // Only sets the screen name when a tracker is present; the base method still runs in
        // either case.
        if (mTracker != null) {
            mTracker.setScreenName("Trip Search");
        }
        super.trackScreenView();
    }
}

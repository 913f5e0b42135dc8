/*
 * Asks for the amount to collect on a trip, prefilled with and capped by the "amount_to_charge"
 * extra, then starts PaymentActivity with the trip and that amount. A text listener enables the
 * submit button only while the cleaned amount is positive. Both the button and the keyboard's Done
 * action go through submitAmount, which rejects amounts above the cap or equal to zero. The soft
 * keyboard is forced open on resume and hidden on pause.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.utils.PriceTextWatcher;
import com.calreren.driverphase2.utils.StringHelper;

/**
 * Lets the user enter the amount to collect, then opens the Payment activity
 * for that amount
 */
public class CollectPaymentActivity extends BaseActionBarActivity {

	private double amountToCharge;
	private EditText paymentInput;
	private Button submitButton;
	private TripSummary trip;
	private PriceTextWatcher priceWatcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_payment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Defaults to 0 when the extra is absent; then every positive amount exceeds the cap and
		// zero is rejected too, so nothing can be submitted.
		amountToCharge = getIntent().getDoubleExtra("amount_to_charge", 0);
		trip = (TripSummary) getIntent().getSerializableExtra("trip");

		paymentInput = findViewById(R.id.payment_input);
		paymentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitAmount();
				}
				// Returning false lets the editor's default Done handling run as well.
				return false;
			}
		});
		priceWatcher = new PriceTextWatcher(paymentInput);
		paymentInput.setText(StringHelper.formatPrice(amountToCharge));
		// Moves the cursor after the prefilled text, so typing continues at its end.
		paymentInput.setSelection(paymentInput.getText().length());

		submitButton = findViewById(R.id.submit_btn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAmount();
			}
		});
		// Added after the prefilled text is set, so the initial amount does not change the
		// button's enabled state; only later edits do.
		paymentInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String currentAmountText = paymentInput.getText().toString();
				double amount = StringHelper
						.cleanPriceString(currentAmountText);
				// For example, text that cleans to 0 disables the button, and text that cleans to
				// 12.5 enables it.
				submitButton.setEnabled(amount > 0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any failure while opening the keyboard is printed and ignored, so resuming still
			// completes.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		try {
			View view = this.getCurrentFocus();
			// Hiding needs a focused view's window token; with no focused view, the keyboard is
			// left as it is.
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void submitAmount() {

		if (!TextUtils.isEmpty(paymentInput.getText().toString())) {
			double amount = StringHelper.cleanPriceString(paymentInput.getText()
					.toString());
			
			// With a cap of 50, entering 60 shows the max fare alert with the formatted cap and
			// stays on this screen; entering 50 passes this check.
			if (amount > amountToCharge) {
				showAlertDialog(String.format(
						getString(R.string.max_fare_error),
						StringHelper.formatPrice(amountToCharge, true)));
				return;
			} else if (amount == 0) {
				showAlertDialog(String.format(
						getString(R.string.zero_fare_error)));
				return;
			}
			
			startPaymentActivity(trip, amount);
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.enter_payment_amount),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void startPaymentActivity(TripSummary trip, double payment) {
		Intent paymentIntent = new Intent(this, PaymentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("trip", trip);
		bundle.putDouble("payment", payment);
		bundle.putBoolean("intermediate", true);
		paymentIntent.putExtras(bundle);
		
		// This activity is not finished, so leaving PaymentActivity returns to this screen.
		startActivity(paymentIntent);
	}
	
	@Override
	public void trackScreenView() {
		if (mTracker != null) {
			mTracker.setScreenName("Collect Payment");
		}
		super.trackScreenView();
	}
}

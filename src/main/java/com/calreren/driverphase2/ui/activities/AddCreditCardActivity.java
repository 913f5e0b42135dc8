/*
 * Collects a card through the one-line card widget and hands its details back to the caller as the
 * activity result. The widget's added and removed callbacks switch the submit button on and off,
 * and a click re-checks the card before submitCreditCard packs the fields into the result and
 * finishes. The up button finishes with RESULT_CANCELED instead.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dradavex.onelinecreditcard.OneLineCreditCard;
import com.calreren.driverphase2.R;

/**
 * Allows user to input a new credit card to charge for payment purposes
 */
public class AddCreditCardActivity extends BaseActionBarActivity {

	private OneLineCreditCard creditCardInput;
	private Button submitButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_credit_card);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		creditCardInput = findViewById(R.id.credit_card_input);
		submitButton = findViewById(R.id.submit_btn);
		// Starts disabled; only the widget's onCreditCardAdded callback turns it on, and
		// onCreditCardRemoved turns it off again.
		submitButton.setEnabled(false);

		creditCardInput
				.setOneLineCreditCardListener(new OneLineCreditCard.OneLineCreditCardListener() {

					@Override
					public void onCreditCardSubmitted(String type,
							String ccNumber, String expiryDate, String cvc,
							String zipcode) {}

					@Override
					public void onCreditCardAdded() {
						submitButton.setEnabled(true);
					}

					@Override
					public void onCreditCardRemoved() {
						submitButton.setEnabled(false);
					}
				});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked again on click, since an enabled button alone does not prove the card is
				// valid; an invalid card only shows a toast and keeps the activity open.
				if (creditCardInput.hasValidCard()) {
					submitCreditCard(creditCardInput.getCreditCardType(),
							creditCardInput.getCreditCardNumber(),
							creditCardInput.getExpiryDate(),
							creditCardInput.getCvc(),
							creditCardInput.getZipCode());
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.cc_error), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Store the card as the result to this activity
	 */
	private void submitCreditCard(String cardType, String cardNum,
			String expires, String cvc, String zip) {
		// The caller reads these extras by the keys type, number, expires, cvc and zip, so
		// renaming one here breaks that lookup.
		Intent result = new Intent();
		result.putExtra("type", cardType);
		result.putExtra("number", cardNum);
		result.putExtra("expires", expires);
		result.putExtra("cvc", cvc);
		result.putExtra("zip", zip);

		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void trackScreenView() {
		if (mTracker != null) {
			mTracker.setScreenName("Add Credit Card");
		}
		super.trackScreenView();
	}
}

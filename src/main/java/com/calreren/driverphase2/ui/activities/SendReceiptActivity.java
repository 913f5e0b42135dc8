/*
 * Shows an email field with send and cancel buttons for the trip passed in as "trip". Both buttons
 * open the same receipt-sent alert, and confirming it starts the home activity. Back is swallowed
 * both in onKeyDown and in the empty onBackPressed, so that alert is the only way off this screen.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dradavex.clearedittext.ClearEditText;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.TripSummary;

public class SendReceiptActivity extends BaseActionBarActivity {

    private ClearEditText emailInput;
    private Button sendButton;
    private Button cancelButton;

    private TripSummary trip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_receipt);

        Intent intent = getIntent();
        trip = (TripSummary) intent.getSerializableExtra("trip");
        emailInput = (ClearEditText) findViewById(R.id.email_input);
        // The clear listener is set but does nothing when the field is cleared.
        emailInput.setClearEditListener(new ClearEditText.ClearEditTextListener() {
            @Override
            public void didClearText() {
            }
        });

        sendButton = (Button) findViewById(R.id.submit_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendClicked();
            }
        });

        cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReceiptSentDialog();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here keeps it from reaching the default handling that would
        // finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onSendClicked() {
        showReceiptSentDialog();
    }

    private void showReceiptSentDialog() {
        // Confirming the alert calls startHomeActivity(true), which is the only exit because back
        // is blocked.
        showAlertDialog(null, getString(R.string.receipt_sent), false, new AlertDialogListener() {
            @Override
            public void onConfirmed() {
                startHomeActivity(true);
            }
        }, "RECEIPT_OK");
    }

    @Override
    public void trackScreenView() {
        if (mTracker != null) {
            mTracker.setScreenName("Send Receipt");
        }
        super.trackScreenView();
    }

    @Override
    public void onBackPressed() {
    }
}

/*
 * Shows a full-screen signature screen for a payment request built elsewhere, then runs that
 * payment with the captured signature and a tip. onCreate reads closeout, the trip and the request
 * from the intent and shows PaymentSignatureFragment; showTripTerms and closeActivity switch
 * fragments or leave. saveSignature turns the bitmap into bytes and starts a
 * PaymentSignatureHelper flow, and signatureHelper, non-null while the flow runs, makes the event
 * handlers skip reloads and failures.
 */
package com.calreren.driverphase2.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.PaymentProcessRequest;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.ui.fragments.PaymentSignatureFragment;
import com.calreren.driverphase2.ui.fragments.TripTermsFragment;
import com.calreren.driverphase2.utils.PaymentSignatureHelper;

import org.greenrobot.eventbus.Subscribe;

/** Get signature for CC payment or non-CC payment */
public class PaymentSignatureActivity extends BaseActionBarActivity {
    private boolean closeout;
    private TripSummary trip;
    private PaymentProcessRequest paymentRequest;
    private PaymentSignatureHelper signatureHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so the window setup comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // hide system UI:
        enterFullScreen();

        super.onCreate(savedInstanceState);
        closeout = getIntent().getBooleanExtra("closeout", false);
        trip = (TripSummary) getIntent().getSerializableExtra("trip");
        paymentRequest = (PaymentProcessRequest) getIntent().getSerializableExtra("payment");

        setContentView(R.layout.activity_signature);
        // After a recreation the fragment manager restores the fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null)
            showSignatureFragment();
    }

    /**
     * The bitmap is recycled by the conversion, so callers must not use it afterwards; paymentTip
     * goes unchanged to startPaymentFlow.
     */
    public void saveSignature(Bitmap signature, final double paymentTip) {
        showLoadingDialog();
        PaymentSignatureHelper.convertSignatureToDataAndRecycleAsync(signature,
                new PaymentSignatureHelper.OnConversionDoneListener() {
                    @Override
                    public void onDone(byte[] signatureData) {
                        // The field is set here right away and again in paymentFlowStarted, so the
                        // handlers see a flow before any of its events arrive.
                        signatureHelper = new PaymentSignatureHelper(PaymentSignatureActivity.this, closeout, trip,
                                paymentRequest, signatureData)
                                .setOnPaymentFlowDoneListener(new PaymentSignatureHelper.PaymentFlowListener() {
                            @Override
                            public void paymentFlowStarted(PaymentSignatureHelper helper) {
                                signatureHelper = helper;
                            }

                            @Override
                            public void paymentFlowDone(PaymentSignatureHelper helper) {
                                signatureHelper = null;
                            }
                        });
                        signatureHelper.startPaymentFlow(paymentTip);
                    }
                });
    }

    public void showTripTerms() {
        Bundle args = new Bundle();
        args.putSerializable("trip", trip);
        // Added to the back stack so Back returns to the signature fragment instead of leaving the
        // activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, TripTermsFragment.newInstance(args))
                .addToBackStack("TRIP_TERMS").commit();
    }

    public void showSignatureFragment() {
        Bundle args = new Bundle();
        args.putBoolean("closeout", closeout);
        args.putSerializable("trip", trip);
        args.putSerializable("payment", paymentRequest);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PaymentSignatureFragment.newInstance(args)).commit();
    }

    public void closeActivity() {
        // PaymentActivity starts this screen with startActivity, so it does not read this result.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void trackScreenView() {
        if (mTracker != null)
            mTracker.setScreenName("Collect Payment Signature");
        super.trackScreenView();
    }

    @Subscribe
    @Override
    public void on(NetworkEvents.GetProcessingDetailsSuccess event) {
        // Skipping the reload during a flow keeps the base handling from acting on data the
        // running payment requested.
        if (signatureHelper == null)
            super.on(event);
    }

    @Subscribe
    @Override
    public void on(NetworkEvents.ApiFailure event) {
        if (signatureHelper == null)
            super.on(event);
    }

    @Subscribe
    @Override
    public void on(NetworkEvents.NetworkFailure event) {
        if (signatureHelper == null)
            super.on(event);
    }

    @Subscribe
    @Override
    public void on(NetworkEvents.ReloginFailure event) {
        // A relogin failure ends any running flow before the base handling runs.
        if (signatureHelper != null) {
            signatureHelper.finishFlow();
        }
        super.on(event);
    }
}

/*
 * Shows a fullscreen signature-capture fragment, with a trip terms fragment it can open, and
 * uploads the drawn signature as the trip's terms-signature attachment. saveSignature turns the
 * bitmap into bytes off the main thread. replaceSignature then either uploads at once or first
 * removes the signature attachment passed in, and the removal's success event starts the upload. A
 * successful upload returns the new attachment under "attachment" with RESULT_OK; a failed upload
 * shows an error and leaves the screen open.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Attachment;
import com.calreren.driverphase2.models.AttachmentSingleResponse;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.RemoveAttachment;
import com.calreren.driverphase2.network.UploadFile;
import com.calreren.driverphase2.ui.fragments.SignatureFragment;
import com.calreren.driverphase2.ui.fragments.TripTermsFragment;
import com.calreren.driverphase2.utils.PaymentSignatureHelper;

import org.greenrobot.eventbus.Subscribe;

public class SignatureActivity extends BaseActionBarActivity {

    private TripSummary trip;
    private Attachment signature;

    private byte[] signatureBytes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features and fullscreen flags are set before super.onCreate and setContentView,
        // because requestWindowFeature must be called before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        enterFullScreen();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        trip = (TripSummary) getIntent().getSerializableExtra("trip");
        signature = (Attachment) getIntent().getSerializableExtra("signature");

        // Only the first creation adds the fragment; after recreation the fragment manager
        // restores the one already shown.
        if (savedInstanceState == null) {
            showSignatureFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void saveSignature(Bitmap signatureBitmap) {
        // The callback stores the bytes and only then starts the remove-then-upload sequence,
        // which depends on signatureBytes being set.
        PaymentSignatureHelper.convertSignatureToDataAndRecycleAsync(signatureBitmap, new PaymentSignatureHelper.OnConversionDoneListener() {
            @Override
            public void onDone(byte[] data) {
                signatureBytes = data;
                replaceSignature();
            }
        });
    }

    // an existing signature is removed before the new one is uploaded
    private void replaceSignature() {
        if (signature != null) {
            // The upload is put off until RemoveAttachmentSuccess arrives, so the old signature is
            // removed before the new one is sent.
            new RemoveAttachment(trip.IdTrip, signature.Id).execute();
        } else {
            uploadSignature();
        }
    }

    @Subscribe
    public void on(NetworkEvents.RemoveAttachmentSuccess event) {
        uploadSignature();
    }

    private void uploadSignature() {
        // Stays null until the conversion callback has run, so an earlier call uploads nothing.
        if (signatureBytes != null) {
            showLoadingDialog();
            // Uploaded as the terms-signature attachment type for this trip, with a fixed
            // description.
            UploadFile uploadFile = new UploadFile(Attachment.TYPE_SIGNATURE_TERMS, trip.IdTrip, "terms signature", 0, signatureBytes);
            uploadFile.execute();
        }
    }

    @Subscribe
    public void on(NetworkEvents.UploadFileSuccess event) {
        dismissLoadingDialog();
        AttachmentSingleResponse response = event.content;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The created attachment is passed back so the caller can store it; a later visit can pass
        // it in as "signature" to be replaced.
        bundle.putSerializable("attachment", response.Attachment_2);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Subscribe
    public void on(NetworkEvents.UploadFileFailure event) {
        dismissLoadingDialog();
        showAlertDialog(getString(R.string.common_error));
    }

    public void showTripTerms() {
        Bundle b = new Bundle();
        b.putSerializable("trip", trip);
        // Added to the back stack, so pressing back returns to the signature fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, TripTermsFragment.newInstance(b)).addToBackStack("TRIP_TERMS").commit();
    }

    public void showSignatureFragment() {
        Bundle b = new Bundle();
        // Not added to the back stack; it simply fills the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SignatureFragment.newInstance(b)).commit();
    }

    public void closeActivity() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void trackScreenView() {
        if (mTracker != null) {
            mTracker.setScreenName("Collect Signature");
        }
        super.trackScreenView();
    }
}

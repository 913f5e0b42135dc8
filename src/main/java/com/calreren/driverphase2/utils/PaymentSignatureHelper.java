/*
 * Runs the closeout payment for a trip as a chain of network requests; their results arrive as
 * EventBus events handled by the on(...) methods. The chain fetches closeout details, saves the
 * rounded tip back with UpdateTrip, fetches processing details, charges AmountToCharge plus tip,
 * then uploads the signature against the returned payment id. The helper is registered on the bus
 * only while a step is in flight; every failure shows a retry dialog and calls finishFlow. A retry
 * either restarts from the top or re-registers and repeats the failed step. A static helper
 * separately turns a drawn signature bitmap into JPEG bytes.
 */
package com.calreren.driverphase2.utils;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.EventBus;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Attachment;
import com.calreren.driverphase2.models.CloseoutDetailResponse;
import com.calreren.driverphase2.models.PaymentProcessRequest;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.GetCloseoutDetails;
import com.calreren.driverphase2.network.GetProcessingDetails;
import com.calreren.driverphase2.network.SubmitPayment;
import com.calreren.driverphase2.network.UpdateTrip;
import com.calreren.driverphase2.network.UploadFile;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;

import org.greenrobot.eventbus.Subscribe;

public class PaymentSignatureHelper {
    /**
     * Supplies the dialogs, the loading indicator and navigation home for every step.
     */
    private BaseActionBarActivity activity;
    private boolean notifyCustomer;
    private TripSummary trip;
    /**
     * Its AmountToCharge plus the tip is the amount charged.
     */
    private PaymentProcessRequest paymentRequest;
    /**
     * Image bytes uploaded after a successful charge; when null, the upload is skipped and success
     * is shown at once.
     */
    private byte[] signature;
    private double tip = 0;

    /**
     * Optional. It is told about each start or rejoin and each finish, so one payment may produce
     * several started/done pairs.
     */
    private PaymentFlowListener paymentFlowListener;

    public PaymentSignatureHelper(BaseActionBarActivity activity, boolean notifyCustomer, TripSummary trip, PaymentProcessRequest paymentRequest, byte[] signature) {
        this.activity = activity;
        this.notifyCustomer = notifyCustomer;
        this.trip = trip;
        this.paymentRequest = paymentRequest;
        this.signature = signature;
    }

    /**
     * Scales the bitmap down with a size limit of 840, encodes it as JPEG and hands the bytes to
     * doneListener, if one is given. The given bitmap and the scaled copy are both recycled, so
     * the caller must not use canvasBmp afterwards.
     */
    public static void convertSignatureToDataAndRecycleAsync(Bitmap canvasBmp, final OnConversionDoneListener doneListener) {
        (new SignatureConverter() {
            @Override
            void onConverted(byte[] signature) {
                if(doneListener != null){
                    doneListener.onDone(signature);
                }
            }
        }).convert(canvasBmp);
    }

    /**
     * Returns this for chaining; set it before startPaymentFlow, since the start notice is sent
     * from there.
     */
    public PaymentSignatureHelper setOnPaymentFlowDoneListener(PaymentFlowListener listener){
        this.paymentFlowListener = listener;
        return this;
    }

    //starting payment flow
    public void startPaymentFlow(double tip) {
        // Registers before the first request so that its success or failure event is delivered
        // here.
        EventBus.register(this);
        if(paymentFlowListener != null){
            paymentFlowListener.paymentFlowStarted(this);
        }
        this.tip = tip;
        // Answered by GetCloseOutDetailsSuccess or GetCloseoutDetailsFailure.
        new GetCloseoutDetails(trip.IdTrip, trip.TripCode).execute();
    }

    @Subscribe
    public void on(NetworkEvents.GetCloseOutDetailsSuccess event) {
        CloseoutDetailResponse closeoutDetail = event.content;
        // The entered tip is rounded up and stored as ExtraGr. The tip field then keeps the
        // rounded value, so retries and the final charge use it.
        closeoutDetail.TripCharges_2.ExtraGr = TripHelper.roundUpPrice(tip);
        tip = closeoutDetail.TripCharges_2.ExtraGr;
        // Writes the notes, charges (now carrying the tip as ExtraGr), miscellaneous items and
        // times from the closeout details back to the trip, along with notifyCustomer.
        new UpdateTrip(notifyCustomer, trip.IdTrip, trip.TripCode,
                closeoutDetail.Trip.TripNotes,
                closeoutDetail.Trip.TripDriverNotes,
                closeoutDetail.TripCharges_2,
                closeoutDetail.TripMiscellaneous_2,
                closeoutDetail.TripTimes_2).execute();
    }

    @Subscribe
    public void on(NetworkEvents.GetCloseoutDetailsFailure event) {
        activity.dismissLoadingDialog();
        // Retrying reruns the whole flow from the closeout request with the stored tip;
        // startPaymentFlow registers the helper again.
        showPaymentErrorDialog(activity.getString(R.string.common_error), new RetryAction() {
            @Override
            public void retry() {
                startPaymentFlow(tip);
            }
        });
        // The helper stops listening while the dialog is still open; whichever retry is chosen
        // registers it again.
        finishFlow();
    }

    @Subscribe
    public void on(NetworkEvents.UpdateTripSuccess event) {
        loadProcessingDetails();
    }

    @Subscribe
    public void on(NetworkEvents.UpdateTripFailure event) {
        activity.dismissLoadingDialog();
        showPaymentErrorDialog(activity.getString(R.string.transaction_failed_title), new RetryAction() {
            @Override
            public void retry() {
                // Also restarts from the closeout request, so the details are fetched and the trip
                // saved again.
                startPaymentFlow(tip);
            }
        });
        finishFlow();
    }

    /**
     * Its success event leads straight to the charge.
     */
    private void loadProcessingDetails(){
        new GetProcessingDetails(trip.IdTrip, trip.TripCode, trip).execute();
    }

    @Subscribe
    public void on(NetworkEvents.GetProcessingDetailsSuccess event) {
        // Charges the base amount plus the stored tip: 40.00 with a tip of 6.00 submits 46.00.
        submitPayment(paymentRequest.AmountToCharge + tip);
    }

    @Subscribe
    public void on(NetworkEvents.GetProcessingDetailsFailure event) {
        showPaymentErrorDialog(activity.getString(R.string.transaction_failed_title), new RetryAction() {
            @Override
            public void retry() {
                // This retry resumes at processing details without redoing the trip update.
                rejoinFlow();
                loadProcessingDetails();
            }
        });
        finishFlow();
    }

    private void submitPayment(double amount){
        // The total being charged goes with the request; the request's own amount stays as it was,
        // so a retry or a new flow on it adds the extra only once.
        new SubmitPayment(paymentRequest, amount).execute();
    }

    @Subscribe
    public void on(NetworkEvents.SubmitPaymentSuccess event) {
        activity.dismissLoadingDialog();
        SubmitPayment.SuccessResponse response = (SubmitPayment.SuccessResponse) event.content;
        // The payment id from the charge response becomes the reference the signature is attached
        // to.
        uploadSignature(response.paymentId);
    }

    @Subscribe
    public void on(final NetworkEvents.SubmitPaymentFailure event) {
        activity.dismissLoadingDialog();
        showPaymentErrorDialog(activity.getString(R.string.common_error), new RetryAction() {
            @Override
            public void retry() {
                rejoinFlow();
                // Retries with the Double carried in the failure event instead of recomputing it
                // from the request and tip.
                submitPayment(((Double) event.content).doubleValue());
            }
        });
        finishFlow();
    }

    /**
     * With a signature, shows the loading dialog and uploads it as a payment-signature attachment
     * on the trip; the UploadFile handlers then end the flow. Without one, the payment is
     * complete: unless the activity is finishing, a success alert offers the trips screen and the
     * flow ends.
     */
    private void uploadSignature(long paymentId) {
        if(signature != null) {
            activity.showLoadingDialog();
            new UploadFile(Attachment.TYPE_SIGNATURE_PAYMENT, trip.IdTrip, "payment signature", paymentId, signature).execute();
        } else {
            if (activity.isFinishing()) {
                return;
            }
            activity.dismissLoadingDialog();
            activity.showAlertDialog(null, activity.getString(R.string.transaction_success), activity.getString(R.string.goto_mytrips),
                    false, new BaseActionBarActivity.AlertDialogListener() {
                        @Override
                        public void onConfirmed() {
                            activity.startHomeActivity(true);
                        }
                    }, "TRANSACTION_OK");
            finishFlow();
        }
    }

    @Subscribe
    public void on(NetworkEvents.UploadFileSuccess event) {
        activity.dismissLoadingDialog();
        activity.showAlertDialog(null, activity.getString(R.string.transaction_success), activity.getString(R.string.goto_mytrips), false, new BaseActionBarActivity.AlertDialogListener() {
            @Override
            public void onConfirmed() {
                activity.startHomeActivity(true);
            }
        }, "TRANSACTION_OK");
        finishFlow();
    }

    @Subscribe
    public void on(NetworkEvents.UploadFileFailure event) {
        final UploadFile.FailureResponse response =  (UploadFile.FailureResponse) event.content;
        // The failure's referenceId is handed back to uploadSignature as the payment id on retry.
        showUploadErrorDialog(activity.getString(R.string.signature_upload_error), response.referenceId.longValue());
    }

    /**
     * Its retry resubmits the charge directly with AmountToCharge plus tip, skipping the earlier
     * steps.
     */
    @Subscribe
    public void on(NetworkEvents.ApiFailure event) {
        activity.dismissLoadingDialog();
        showPaymentErrorDialog(activity.getString(R.string.common_error), new RetryAction() {
            @Override
            public void retry() {
                rejoinFlow();
                submitPayment(paymentRequest.AmountToCharge + tip);
            }
        });
        finishFlow();
    }

    /**
     * Called on success and after every error dialog, so a listener may receive paymentFlowDone
     * more than once per payment.
     */
    public void finishFlow(){
        EventBus.unregister(this);
        if(paymentFlowListener != null){
            paymentFlowListener.paymentFlowDone(this);
        }
    }

    /** A retry that does not start the flow over listens again, as finishFlow stopped it. */
    private void rejoinFlow() {
        EventBus.register(this);
        if(paymentFlowListener != null){
            paymentFlowListener.paymentFlowStarted(this);
        }
    }

    /**
     * Retry re-registers and repeats only the upload with the same reference; Close sends the user
     * home.
     */
    private void showUploadErrorDialog(String message, final long referenceId){
        activity.showConfirmDialog(null, message, activity.getString(R.string.retry), activity.getString(R.string.close), false, new BaseActionBarActivity.ConfirmDialogListener() {
            @Override
            public void onConfirmed() {
                rejoinFlow();
                uploadSignature(referenceId);
            }

            @Override
            public void onCanceled() {
                activity.startHomeActivity(true);
            }
        }, "SIGNATURE_UPLOAD_ERROR");
        finishFlow();
    }

    /**
     * Only the positive button (runs retryAction) and the neutral button (goes home) have
     * callbacks attached here. cancelable(false) keeps back presses and outside touches from
     * closing the dialog.
     */
    private void showPaymentErrorDialog(String message, final RetryAction retryAction){
        new MaterialDialog.Builder(activity)
                .title(R.string.transaction_failed_title)
                .content(message)
                .positiveText(R.string.retry)
                .negativeText(R.string.change_payment)
                .neutralText(R.string.goto_mytrips)
                .buttonsGravity(GravityEnum.CENTER)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (retryAction != null) {
                            retryAction.retry();
                        }
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        activity.startHomeActivity(true);
                    }
                }).show();
    }

    /**
     * One step to redo from an error dialog; each handler chooses where the flow resumes.
     */
    interface RetryAction {
        void retry();
    }

    public interface OnConversionDoneListener{
        void onDone(byte[] signature);
    }

    public interface PaymentFlowListener{
        void paymentFlowStarted(PaymentSignatureHelper signatureHelper);
        void paymentFlowDone(PaymentSignatureHelper signatureHelper);
    }

    /**
     * Chains two BitmapUtils steps, scaling then JPEG encoding, each started from the previous
     * one's callback. Each bitmap is recycled once its successor exists, and subclasses receive
     * the bytes in onConverted.
     */
    abstract static class SignatureConverter {
        abstract void onConverted(byte[] signature);

        public void convert(final Bitmap canvasBmp){
            scaleDown(canvasBmp);
        }

        private void scaleDown(final Bitmap canvasBmp){
            final int maxSize = 840;
            final boolean filter = true;
            BitmapUtils.scaleDownAsync(canvasBmp, maxSize, filter, new BitmapUtils.Action<Bitmap>() {
                @Override
                public void run(Bitmap bitmap) {
                    onScaled(bitmap);
                }

                public void onScaled(Bitmap bitmap){
                    //recycle original
                    canvasBmp.recycle();

                    //then convert to jpeg
                    toJpeg(bitmap);
                }
            });
        }

        private void toJpeg(final Bitmap scaledBmp){
            BitmapUtils.convertToJpegAsync(scaledBmp, new BitmapUtils.Action<byte[]>() {
                @Override
                public void run(byte[] bytes) {
                    onJpeg(bytes);
                }

                public void onJpeg(byte[] bytes) {
                    //recycle scaled copy
                    scaledBmp.recycle();

                    // Runs after the scaled bitmap is recycled; only the byte array is passed on.
                    onConverted(bytes);
                }
            });
        }
    }
}

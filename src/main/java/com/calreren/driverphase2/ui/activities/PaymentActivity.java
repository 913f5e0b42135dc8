/*
 * Collects payment for one trip, either by credit card (a stored card, a card keyed in through
 * AddCreditCardActivity, or a swiped card) or by another payment type with an optional reference
 * number. onCreate reads the trip and flags from the intent, hides the content and requests
 * processing details; the success event then fills in the amount, cards and payment types and
 * shows the form. The selection fields (paymentTypeIndex, selectedCreditCard, selectedPaymentType)
 * decide whether submit is enabled, and every submit path ends in processPayment. processPayment
 * either passes the request to PaymentSignatureActivity or runs a PaymentSignatureHelper flow
 * here, and signatureHelper marks that flow so the event handlers can stand aside.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.CreditCard;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.PaymentProcessDetailResponse;
import com.calreren.driverphase2.models.PaymentProcessRequest;
import com.calreren.driverphase2.models.PaymentType;
import com.calreren.driverphase2.models.SwipedCreditCardData;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.GetProcessingDetails;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.ui.fragments.UniMagFragment;
import com.calreren.driverphase2.utils.PaymentSignatureHelper;
import com.calreren.driverphase2.utils.StringHelper;
import com.calreren.driverphase2.utils.TripHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/** Process CC or Non-CC */
public class PaymentActivity extends BaseActionBarActivity {
    /**
     * closeout is only forwarded to the signature screen and helper; intermediate makes the amount
     * come from the intent's "payment" extra instead of the server's AmountToCharge;
     * paymentRequired hides the up arrow and blocks the Back key.
     */
    private boolean closeout, intermediate, paymentRequired;
    /**
     * Non-null only between paymentFlowStarted and paymentFlowDone of a flow started in
     * processPayment; the event handlers read it to tell whether a payment is in progress.
     */
    private PaymentSignatureHelper signatureHelper;

    // Views
    private TextView jobIdView, passengerNameView, jobTimeView;
    private View mainPaymentTypeHolder;
    private TextView mainPaymentTypeView;
    private View otherPaymentTypeHolder;
    private TextView otherPaymentTypeView;
    private LinearLayout creditCardPaymentForm;
    private View otherPaymentTypeForm;
    private TextView selectCreditCardButton;
    private Button addCardButton, swipeCardButton;
    private EditText otherPaymentInput;
    private TextView tripPaymentView;
    private Button applyPromoCodeButton, submitButton;

    private TripSummary tripSummary;
    /**
     * With intermediate false, every processing-details success overwrites this with
     * AmountToCharge; with intermediate true, the intent value stays.
     */
    private double paymentAmount;
    private PaymentProcessDetailResponse processingDetails;
    private PaymentType selectedPaymentType;
    /**
     * Assigned the server's list object, so cards appended in onActivityResult also land in
     * processingDetails.CreditCards; the list is null when nothing has been loaded or the server
     * sent none.
     */
    private List<CreditCard> creditCards;
    private CreditCard selectedCreditCard;

    // UI
    private LayoutInflater layoutInflater;
    /**
     * Always 0 or 1, an index into paymentTypeNames.
     */
    private int paymentTypeIndex = 0;
    /**
     * The order must match creditCardIndex and otherPaymentIndex, because selectPaymentTypeIndex
     * uses the same index both for the label and for the switch.
     */
    private final String[] paymentTypeNames = new String[]{"Credit Card", "Cash/Check/Other"};
    private final int creditCardIndex = 0, otherPaymentIndex = 1;

    /**
     * True only when the selected card was just keyed in; processPayment uses it to choose the
     * key-in rather than the stored-card signature setting, and picking a card from the picker
     * clears it.
     */
    private boolean cardAddedThisSession = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = getLayoutInflater();
        setContentView(R.layout.activity_payment);

        jobIdView = (TextView) findViewById(R.id.job_id);
        passengerNameView = (TextView) findViewById(R.id.passenger_name);
        jobTimeView = (TextView) findViewById(R.id.job_time);
        findViewById(R.id.update_btn).setVisibility(View.GONE);
        mainPaymentTypeView = (TextView) findViewById(R.id.main_payment_type);
        mainPaymentTypeHolder = findViewById(R.id.select_main_payment_type_holder);
        mainPaymentTypeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentTypeDialog();
            }
        });
        selectCreditCardButton = (TextView) findViewById(R.id.select_credit_card_btn);
        selectCreditCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreditCardPicker();
            }
        });
        otherPaymentTypeView = (TextView) findViewById(R.id.other_payment_type);
        otherPaymentTypeHolder = findViewById(R.id.other_payment_type_holder);
        otherPaymentTypeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtherPaymentTypePicker();
            }
        });
        creditCardPaymentForm = (LinearLayout) findViewById(R.id.credit_card_payment_type_form);
        otherPaymentTypeForm = findViewById(R.id.other_payment_type_form);
        tripPaymentView = (TextView) findViewById(R.id.trip_payment);
        otherPaymentInput = (EditText) findViewById(R.id.other_payment_type_input);
        applyPromoCodeButton = (Button) findViewById(R.id.apply_promo_code_btn);
        applyPromoCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPromoCodeDialog();
            }
        });
        submitButton = (Button) findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPayment();
            }
        });
        addCardButton = (Button) findViewById(R.id.add_card_btn);
        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddCreditCard();
            }
        });
        swipeCardButton = (Button) findViewById(R.id.swipe_card_btn);
        swipeCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCardSwipeDialog();
            }
        });

        // Without a trip nothing else can run, so the screen ends before reading the other extras
        // or loading details.
        tripSummary = (TripSummary) getIntent().getSerializableExtra("trip");
        if (tripSummary == null) {
            finishWithError();
            return;
        }
        closeout = getIntent().getBooleanExtra("closeout", false);
        intermediate = getIntent().getBooleanExtra("intermediate", false);
        paymentRequired = getIntent().getBooleanExtra("paymentRequired", false);
        // The 0 default is only used if an intermediate payment is started without a "payment"
        // extra.
        if (intermediate)
            paymentAmount = getIntent().getDoubleExtra("payment", 0);

        // A required payment has no up arrow, and onKeyDown also blocks Back, so the driver cannot
        // leave this screen by navigation.
        if (!paymentRequired)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Content stays hidden until on(GetProcessingDetailsSuccess) calls showContent(true).
        showContent(false, false);
        loadProcessingDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while payment is required; the dialog only informs, and its confirm
        // handler does nothing, so the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && paymentRequired) {
            showAlertDialog(null, getString(R.string.force_finalize),
                    getString(R.string.ok), true, new AlertDialogListener() {
                        @Override
                        public void onConfirmed() {
                        }
                    },
                    "FINALIZE_CHARGE");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 600 is the request code used by openAddCreditCard; the two must stay equal.
        if (resultCode == RESULT_OK && requestCode == 600 && data != null) {
            String cardType = data.getStringExtra("type");
            String cardNumber = data.getStringExtra("number");
            String cardExpires = data.getStringExtra("expires");
            String cardCVC = data.getStringExtra("cvc");
            String cardPostal = data.getStringExtra("zip");

            // All five extras must be non-empty, otherwise the result is dropped without any
            // message.
            if (!TextUtils.isEmpty(cardType) && !TextUtils.isEmpty(cardNumber) && !TextUtils.isEmpty(cardExpires)
                    && !TextUtils.isEmpty(cardCVC) && !TextUtils.isEmpty(cardPostal)) {

                CreditCard card = new CreditCard();
                card.Type = TripHelper.getCCType(cardType);
                card.Cvc = cardCVC;
                card.Number = cardNumber;
                // Keeps the final four characters, e.g. "4111111111111111" gives "1111".
                card.LastFourNumber = cardNumber.substring(cardNumber.length() - 4);
                card.ExpDate = cardExpires;
                card.Zip = cardPostal;
                // The list is null when the server returned no cards, so the keyed-in card starts
                // a new local list.
                if (creditCards == null)
                    creditCards = new ArrayList<>();
                creditCards.add(card);

                // Set before selectCreditCard so a submit right away uses the key-in signature
                // rule.
                cardAddedThisSession = true;
                selectCreditCard(card);
            }
        }
    }

    private void loadProcessingDetails() {
        // The answer is expected on the event bus and is handled by
        // on(GetProcessingDetailsSuccess), which casts it to GetProcessingDetails.SuccessResponse.
        new GetProcessingDetails(tripSummary.IdTrip, tripSummary.TripCode, tripSummary).execute();
    }

    @Subscribe
    @Override
    public void on(NetworkEvents.GetProcessingDetailsSuccess event) {
        // Ignoring the event while a flow runs keeps the selection and the amount from being reset
        // in the middle of a payment.
        if (signatureHelper != null)
            return; // a payment flow is in progress
        GetProcessingDetails.SuccessResponse content = (GetProcessingDetails.SuccessResponse) event.content;
        if (content.response != null) {
            processingDetails = content.response;
            if (!intermediate)
                paymentAmount = processingDetails.AmountToCharge;
            // A reload replaces the list, so cards keyed in earlier are no longer offered in the
            // picker, although selectedCreditCard keeps its reference.
            creditCards = processingDetails.CreditCards;
            // Preselects the first non-card type so switching to "Cash/Check/Other" can be
            // submitted at once.
            if (processingDetails.PaymentTypes.size() > 0)
                selectOtherPaymentType(processingDetails.PaymentTypes.get(0));
            updateTripViews();
            updateSubmitButton();
            showContent(true);
        }
    }

    private void updateTripViews() {
        jobIdView.setText("#" + tripSummary.TripConfNumber);
        passengerNameView.setText(TripHelper.getPassengerName(this, tripSummary));
        jobTimeView.setText(TripHelper.getTripDateTime(this, tripSummary));
        TripHelper.setTripTextColor(this, tripSummary, jobTimeView);
        // The picker button shows only when at least one card exists; a card keyed in later is
        // still shown through the button label set by selectCreditCard.
        if (creditCards != null && creditCards.size() > 0) {
            selectCreditCardButton.setVisibility(View.VISIBLE);
        } else {
            selectCreditCardButton.setVisibility(View.GONE);
        }
        // Each load returns the form to credit-card mode, which also resets the other type to the
        // first entry.
        selectPaymentTypeIndex(creditCardIndex);
        tripPaymentView.setText(StringHelper.formatPrice(paymentAmount, true));
    }

    private void updateSubmitButton() {
        submitButton.setEnabled(isSubmitEnabled());
    }

    /**
     * True for card mode with a card chosen, or for other mode with a type chosen; e.g. index 1
     * with selectedPaymentType set gives true even if the reference field is empty.
     */
    private boolean isSubmitEnabled() {
        return (paymentTypeIndex == creditCardIndex && selectedCreditCard != null) ||
                (paymentTypeIndex > creditCardIndex && selectedPaymentType != null);
    }

    private void showCreditCardPicker() {
        // Returns early when the server sent no card list, even if creditCards was created locally
        // in onActivityResult.
        if (processingDetails.CreditCards == null)
            return;

        String[] items = new String[creditCards.size()];
        int selectedIndex = -1;
        for (int x = 0; x < creditCards.size(); x++) {
            CreditCard card = creditCards.get(x);
            items[x] = TripHelper.getCCScreenName(card);
            // Reference comparison marks the current card in the dialog; -1 leaves nothing
            // checked.
            if (selectedCreditCard == creditCards.get(x))
                selectedIndex = x;
        }

        if (items.length > 0) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.select_credit_card).items(items).itemsCallbackSingleChoice(selectedIndex,
                    new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which,
                                                   CharSequence text) {
                            // Only a real index selects a card; choosing from the list counts as a
                            // stored card, so the key-in flag is cleared.
                            if (which >= 0) {
                                cardAddedThisSession = false;
                                selectCreditCard(creditCards.get(which));
                                return true;
                            }
                            return false;
                        }
                    }).positiveText(R.string.select).neutralText(R.string.cancel).show();
        }
    }

    private void selectCreditCard(CreditCard card) {
        selectedCreditCard = card;
        // A null card restores the default label and, through updateSubmitButton, disables submit
        // in card mode.
        selectCreditCardButton.setText(card != null ? TripHelper.getCCScreenName(card) : getString(R.string.select_credit_card));
        updateSubmitButton();
    }

    private void showPaymentTypeDialog() {
        if (paymentTypeNames == null || paymentTypeNames.length <= 0) {
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.pay_with_label)
                .items(paymentTypeNames)
                .itemsCallbackSingleChoice(paymentTypeIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        selectPaymentTypeIndex(which);
                        return true;
                    }
                })
                .positiveText(R.string.select)
                .neutralText(R.string.cancel)
                .show();
    }

    /**
     * Needs processingDetails loaded, since the card case reads its PaymentTypes.
     */
    private void selectPaymentTypeIndex(int index) {
        paymentTypeIndex = index;
        mainPaymentTypeView.setText(paymentTypeNames[paymentTypeIndex]);
        switch (index) {
            case creditCardIndex:
                // Entering card mode resets the other type to the first entry and keeps the chosen
                // card.
                if (processingDetails.PaymentTypes != null && processingDetails.PaymentTypes.size() > 0) {
                    selectOtherPaymentType(processingDetails.PaymentTypes.get(0));
                }
                creditCardPaymentForm.setVisibility(View.VISIBLE);
                otherPaymentTypeForm.setVisibility(View.GONE);
                break;
            case otherPaymentIndex:
                // Entering other mode drops the card so submit depends only on
                // selectedPaymentType.
                selectCreditCard(null);
                creditCardPaymentForm.setVisibility(View.GONE);
                otherPaymentTypeForm.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showOtherPaymentTypePicker() {
        // Reads processingDetails directly, so it only works after the details have loaded.
        String[] items = new String[processingDetails.PaymentTypes.size()];
        int selectedIndex = -1;
        for (int pt = 0; pt < processingDetails.PaymentTypes.size(); pt++) {
            items[pt] = processingDetails.PaymentTypes.get(pt).PaymentName;
            if (selectedPaymentType == processingDetails.PaymentTypes.get(pt))
                selectedIndex = pt;
        }

        if (items.length > 0) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.pay_with_label).items(items).itemsCallbackSingleChoice(selectedIndex,
                    new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which,
                                                   CharSequence text) {
                            // which indexes the same PaymentTypes list the items were built from.
                            selectOtherPaymentType(processingDetails.PaymentTypes.get(which));
                            return true;
                        }
                    }).positiveText(R.string.select).neutralText(R.string.cancel).show();
        }
    }

    private void selectOtherPaymentType(PaymentType paymentType) {
        selectedPaymentType = paymentType;
        // A null type keeps the previous label shown but still disables submit in other mode.
        if (selectedPaymentType != null)
            otherPaymentTypeView.setText(selectedPaymentType.PaymentName);
        updateSubmitButton();
    }

    private void showPromoCodeDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.apply_promo_code)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.enter_promo_code, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                    }
                })
                .positiveText(R.string.submit)
                .negativeText(R.string.cancel)
                .show();
    }

    private void openAddCreditCard() {
        Intent intent = new Intent(this, AddCreditCardActivity.class);
        startActivityForResult(intent, 600);
    }

    private void submitPayment() {
        // Does nothing when the current mode has no selection; updateSubmitButton normally keeps
        // the button disabled in that case.
        if (paymentTypeIndex == creditCardIndex) {
            if (selectedCreditCard != null)
                processPayment(paymentAmount, null, null, selectedCreditCard, null);
        } else if (paymentTypeIndex == otherPaymentIndex && selectedPaymentType != null)
            processPayment(paymentAmount, selectedPaymentType.PaymentCode,
                    otherPaymentInput.getText().toString(), null, null);
    }

    /**
     * A null or empty map shows the swipe error instead of paying; each present value is
     * upper-cased before it is placed into the request.
     */
    public void submitSwipedCreditCardData(HashMap<String, String> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            SwipedCreditCardData cardData = new SwipedCreditCardData();
            cardData.EncryptedTrack1 = parameters.get("EncryptedTrack1").toUpperCase();
            cardData.EncryptedTrack2 = parameters.get("EncryptedTrack2").toUpperCase();
            cardData.Ksn = parameters.get("Ksn").toUpperCase();
            processPayment(paymentAmount, null, null, null, cardData);
        } else {
            showAlertDialog(getString(R.string.swipe_error));
        }
    }

    /**
     * The branches are checked in order: a card first, then swiped data, else the other payment
     * type, so a caller passes only one of them. The signature setting follows the branch, e.g. a
     * card with cardAddedThisSession true uses IsSignatureOnKeyInCCTransactionsRequired.
     */
    private void processPayment(double paymentAmount, String paymentTypeCode, String refCheck, CreditCard creditCard,
                                SwipedCreditCardData cardData) {
        Driver driver = DriverService.getDriver();
        // Without a logged-in driver no signature settings are available, and the submit is
        // dropped silently.
        if (driver == null)
            return;

        boolean signatureRequired = false;
        PaymentProcessRequest request = new PaymentProcessRequest();
        request.IdTrip = tripSummary.IdTrip;
        request.TripCode = tripSummary.TripCode;
        request.AmountToCharge = paymentAmount;
        if (creditCard != null) {
            request.IsCcPayment = true;
            request.CreditCard_2 = creditCard;
            signatureRequired = cardAddedThisSession ? driver.GlobalSettings_2.IsSignatureOnKeyInCCTransactionsRequired :
                    driver.GlobalSettings_2.IsSignatureOnStoredCCTransactionsRequired;
        } else if (cardData != null) {
            request.IsCcPayment = true;
            request.IsCcSwiped = true;
            request.SwipedCreditCardData_2 = cardData;
            signatureRequired = driver.GlobalSettings_2.IsSignatureOnSwipedCCTransactionsRequired;
        } else {
            request.PaymentTypeCode = paymentTypeCode;
            request.RefCheckNumber = refCheck;
            signatureRequired = driver.GlobalSettings_2.IsSignatureOnNonCCTransactionsRequired;
        }

        // With a signature, the serialized request goes to PaymentSignatureActivity, which runs
        // the helper after capture; without one, the helper runs here with null signature data and
        // a tip of 0.
        if (signatureRequired) {
            Intent intent = new Intent(this, PaymentSignatureActivity.class);
            intent.putExtra("trip", tripSummary);
            intent.putExtra("closeout", closeout);
            intent.putExtra("payment", request);
            startActivity(intent);
        } else {
            showLoadingDialog();
            PaymentSignatureHelper helper = new PaymentSignatureHelper(PaymentActivity.this, closeout,
                    tripSummary, request, null);
            helper.setOnPaymentFlowDoneListener(new PaymentSignatureHelper.PaymentFlowListener() {
                @Override
                public void paymentFlowStarted(PaymentSignatureHelper helper) {
                    // Marks the flow as running so the event handlers below stand aside.
                    signatureHelper = helper;
                }

                @Override
                public void paymentFlowDone(PaymentSignatureHelper helper) {
                    signatureHelper = null;
                }
            }).startPaymentFlow(0);
        }
    }

    private void showCardSwipeDialog() {
        // Dismisses any swipe dialog already open so only one is shown under the tag.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("CARD_SWIPE_DIALOG");
        if (prev != null) {
            UniMagFragment df = (UniMagFragment) prev;
            df.dismissAllowingStateLoss();
        }
        UniMagFragment fragment = UniMagFragment.newInstance(null);
        fragment.show(getSupportFragmentManager(), "CARD_SWIPE_DIALOG");
    }

    @Override
    public void trackScreenView() {
        if (mTracker != null)
            mTracker.setScreenName("Select Payment");
        super.trackScreenView();
    }

    @Subscribe
    @Override
    public void on(NetworkEvents.ApiFailure event) {
        // While a flow runs, the base failure handling is skipped.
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

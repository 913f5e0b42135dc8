/*
 * A one-line payment form that combines a card number field with expiry, CVC and zip fields
 * inflated from a layout. While the number is being entered, the form shows only the full number
 * field. When CreditCardEditText reports a full match, the form collapses to the last four digits
 * and shows the expiry and CVC fields; tapping those digits expands it again. Each smaller field
 * has a watcher that moves focus forward when it is filled and backward when it is cleared, and
 * re-checks the four fields on every change. Filling the zip field submits everything to the outer
 * listener, but only when all four checks pass.
 */
package com.dradavex.onelinecreditcard;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavex.onelinecreditcard.watchers.CvcTextWatcher;
import com.dradavex.onelinecreditcard.watchers.ExpirationDateTextWatcher;
import com.dradavex.onelinecreditcard.watchers.SmartTextWatcher;
import com.dradavex.onelinecreditcard.watchers.ZipTextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View for entering all onetime payment information
 */
public class OneLineCreditCard extends LinearLayout implements CreditCardEditText.CreditCardListener {

    public interface OneLineCreditCardListener {
        public void onCreditCardAdded();
        public void onCreditCardRemoved();
        public void onCreditCardSubmitted(String cardType, String cardNumber, String expiryDate, String cvc, String zipCode);
    }

    // Credit Card input
    private ImageView cardIcon;
    /**
     * The number field is the only view that decides the card type and the CVC length; the other
     * fields take their limits from it.
     */
    private CreditCardEditText creditCardInput;
    private TextView shortNumberView;
    private SoftEditText expiryInput;
    private SoftEditText cvcInput;
    private SoftEditText zipInput;

    // Listener for this class
    private OneLineCreditCardListener listener;

    // Smart text watchers for dynamic updating
    private ExpirationDateTextWatcher expiryWatcher;
    private CvcTextWatcher cvcWatcher;
    private ZipTextWatcher zipWatcher;

    public OneLineCreditCard(Context context) {
        super(context);
        initView(context);
    }

    public OneLineCreditCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public OneLineCreditCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.one_line_credit_card, this);

        cardIcon = (ImageView) findViewById(R.id.olcci_icon);
        creditCardInput = (CreditCardEditText)findViewById(R.id.olcci_credit_card_input);
        shortNumberView = (TextView) findViewById(R.id.olcci_credit_card_short);
        expiryInput = (SoftEditText)findViewById(R.id.olcci_expires_input);
        cvcInput = (SoftEditText)findViewById(R.id.olcci_cvc_input);
        zipInput = (SoftEditText)findViewById(R.id.olcci_zip_input);

        creditCardInput.setCreditCardListener(this);

        shortNumberView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCollapsed(false);
                creditCardInput.requestFocus();
            }
        });

        // The expiry field uses the number 5 and the zip field 6. The CVC field starts at 3, and
        // its watcher is replaced whenever a card is detected or matched.
        expiryWatcher = new ExpirationDateTextWatcher(expiryInput, 5);
        expiryWatcher.setSmartTextListener(new SmartTextWatcher.SmartTextListener() {
            @Override
            public void onTextEntered() {
                cvcInput.requestFocus();
            }

            @Override
            public void onTextCleared() {
                setCollapsed(false);
            }

            @Override
            public void onTextChanged() {
                notifyValidity();
            }
        });

        cvcWatcher = new CvcTextWatcher(cvcInput, 3);
        cvcWatcher.setSmartTextListener(new SmartTextWatcher.SmartTextListener() {
            @Override
            public void onTextEntered() {
                zipInput.requestFocus();
            }

            @Override
            public void onTextCleared() {
                expiryInput.requestFocus();
            }

            @Override
            public void onTextChanged() {
                notifyValidity();
            }
        });

        zipWatcher = new ZipTextWatcher(zipInput, 6);
        zipWatcher.setSmartTextListener(new SmartTextWatcher.SmartTextListener() {
            @Override
            public void onTextEntered() {
                // Submission is not gated only on the field length the watcher counts: all four
                // regex checks must pass and a listener must be set.
                if (hasValidCard() && listener != null){
                    listener.onCreditCardSubmitted(getCreditCardType(), getCreditCardNumber(), getExpiryDate(), getCvc(), getZipCode());
                }
            }

            @Override
            public void onTextCleared() {
                cvcInput.requestFocus();
            }

            @Override
            public void onTextChanged() {
                notifyValidity();
            }
        });

        // The form starts expanded, with the number field shown and focused and the expiry and CVC
        // fields hidden.
        setCollapsed(false);
    }

    @Override
    public void onCreditCardDetected() {
        creditCardInput.setTextColor(Color.BLACK);
        cardIcon.setImageDrawable(creditCardInput.getCreditCardDrawable());
        // clearListeners is called on the old CVC watcher before it is replaced with one built for
        // the detected card's CVC length, which is 4 when no card is selected.
        cvcWatcher.clearListeners();
        cvcWatcher = new CvcTextWatcher(cvcInput, creditCardInput.getCvcLength());
        cvcWatcher.setSmartTextListener(new SmartTextWatcher.SmartTextListener() {
            @Override
            public void onTextEntered() {
                zipInput.requestFocus();
            }

            @Override
            public void onTextCleared() {
                expiryInput.requestFocus();
            }

            @Override
            public void onTextChanged() {
                notifyValidity();
            }
        });

        // getCreditCardNumber is null while the digit count is outside the card's range, so the
        // short number, expiry, CVC and zip are all cleared during every edit until the number
        // reaches a valid length.
        if (creditCardInput.getCreditCardNumber() == null) {
            shortNumberView.setText("");
            expiryInput.setText("");
            cvcInput.setText("");
            zipInput.setText("");
        }
    }

    @Override
    public void onCreditCardMatched() {
        cardIcon.setImageDrawable(creditCardInput.getCreditCardDrawable());
        creditCardInput.setTextColor(Color.BLACK);
        cvcWatcher.clearListeners();
        cvcWatcher = new CvcTextWatcher(cvcInput, creditCardInput.getCvcLength());
        cvcWatcher.setSmartTextListener(new SmartTextWatcher.SmartTextListener() {
            @Override
            public void onTextEntered() {
                zipInput.requestFocus();
            }

            @Override
            public void onTextCleared() {
                expiryInput.requestFocus();
            }

            @Override
            public void onTextChanged() {
                notifyValidity();
            }
        });
        // Collapsing shows the last four digits and moves focus to the expiry field.
        setCollapsed(true);
    }

    @Override
    public void onCreditCardError() {
        // Only the text colour changes; the form stays expanded.
        creditCardInput.setTextColor(Color.RED);
    }

    private void setCollapsed(boolean isCollapsed) {
        // The zip field's visibility is not changed here, so it keeps whatever visibility the
        // layout gave it in both states.
        if (isCollapsed) {
            // A null short number leaves the previous text in the short-number view.
            if (creditCardInput.getCreditCardNumberShort() != null) {
                shortNumberView.setText(creditCardInput.getCreditCardNumberShort());
            }
            creditCardInput.setVisibility(GONE);
            shortNumberView.setVisibility(VISIBLE);
            expiryInput.setVisibility(VISIBLE);
            cvcInput.setVisibility(VISIBLE);
            expiryInput.requestFocus();
        } else {
            creditCardInput.setVisibility(VISIBLE);
            shortNumberView.setVisibility(GONE);
            expiryInput.setVisibility(GONE);
            cvcInput.setVisibility(GONE);
            creditCardInput.requestFocus();
        }
    }

    public void setOneLineCreditCardListener(OneLineCreditCardListener listener) {
        this.listener = listener;
    }

    public String getCreditCardType() {
        return creditCardInput.getTypeOfSelectedCreditCard();
    }

    public String getCreditCardNumber() {
        return creditCardInput.getCreditCardNumber();
    }

    public void setCreditCardNumber(String creditCardNumber) {
        creditCardInput.setCreditCardNumber(creditCardNumber);
    }

    public String getExpiryDate() {
        return expiryInput.getText().toString();
    }

    public void setExpiryDate(String expiryDate) {
        // setText runs between the watcher's clearListeners and initListener calls; the CVC and
        // zip setters use the same pattern.
        expiryWatcher.clearListeners();
        expiryInput.setText(expiryDate);
        expiryWatcher.initListener();
    }

    public String getCvc() {
        return cvcInput.getText().toString();
    }

    public void setCvc(String cvc) {
        cvcWatcher.clearListeners();
        cvcInput.setText(cvc);
        cvcWatcher.initListener();
    }

    public String getZipCode(){
        return zipInput.getText().toString();
    }

    public void setZipCode(String zipCode) {
        zipWatcher.clearListeners();
        zipInput.setText(zipCode);
        zipWatcher.initListener();
    }

    private void notifyValidity() {
        // Called after every change to the expiry, CVC or zip field. Without a listener the
        // number's text colour is not updated either.
        if (listener != null) {
            if (hasValidCard()) {
                creditCardInput.setTextColor(Color.BLACK);
                listener.onCreditCardAdded();
            }
            else {
                creditCardInput.setTextColor(Color.RED);
                listener.onCreditCardRemoved();
            }
        }
    }

    private boolean isNumberValid() {
        // The number has already passed the length range check and had its separators removed, so
        // empty here also covers a number of the wrong length.
        String num = creditCardInput.getCreditCardNumber();
        if(!TextUtils.isEmpty(num)) {
            String number = num.replace(" ", "");
            // This fixed pattern is applied whatever card was selected and must cover the whole
            // string. For example, a 16-digit number starting 52 fits the second alternative,
            // 5[1-5] followed by 14 digits.
            Pattern pattern = Pattern.compile("^(?:(4[0-9]{0,12}(?:[0-9]{3})?)|(5[1-5][0-9]{14})|(3[47][0-9]{0,13})|(6(?:011|5[0-9]{2})[0-9]{12})|(3(?:0[0-5]|[68][0-9])[0-9]{0,11}))$");
            Matcher matcher = pattern.matcher(number);
            return matcher.matches();
        }
        return false;
    }

    private boolean isExpiryValid() {
        String expiry = expiryInput.getText().toString();
        if(!TextUtils.isEmpty(expiry)) {
            // The month must be 01 to 12, followed by an optional slash and a two- or four-digit
            // year. So "07/25" and "072025" pass and "13/25" fails. The date is not compared with
            // the current date.
            Pattern pattern = Pattern.compile("^(0[1-9]|1[0-2])\\/?(([0-9]{4}|[0-9]{2})$)");
            Matcher matcher = pattern.matcher(expiry);
            return matcher.matches();
        }
        return false;
    }

    private boolean isCvcValid() {
        String cvc = cvcInput.getText().toString();
        if(!TextUtils.isEmpty(cvc) ) {
            // This accepts 3 or 4 digits whatever the selected card's CVC length is.
            Pattern pattern = Pattern.compile("^[0-9]{3,4}$");
            Matcher matcher = pattern.matcher(cvc);
            return matcher.matches();
        }
        return false;
    }

    private boolean isZipValid() {
        String zip = zipInput.getText().toString();
        if(!TextUtils.isEmpty(zip)) {
            // Four to seven letters or digits, with no spaces: "12345" passes and "K1A 0B1" fails.
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9]{4,7}$");
            Matcher matcher = pattern.matcher(zip);
            return matcher.matches();
        }
        return false;
    }

    public boolean hasValidCard() {
        // The checks short-circuit from left to right, so a bad number skips the other three.
        return isNumberValid() && isExpiryValid() && isCvcValid() && isZipValid();
    }
}

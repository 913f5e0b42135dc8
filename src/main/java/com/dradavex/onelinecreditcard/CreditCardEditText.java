/*
 * Turns a numeric text field into a card number input. The text watcher calls onTextChanged after
 * each edit, which first guesses the card type from the type patterns and then, once the digit
 * count reaches the current maximum, checks the full pattern. Both steps reset and then copy the
 * chosen card's length and CVC limits into this view's fields, rebuild the length filter, swap the
 * card drawable and report to the registered CreditCardListener. setCreditCardNumber takes the
 * same validating path for text set from code.
 */
package com.dradavex.onelinecreditcard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dradavex.onelinecreditcard.utils.LunhCheck;
import com.dradavex.onelinecreditcard.watchers.CreditCardTextWatcher;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The view registers itself as the listener of its own CreditCardTextWatcher, so text changes come
 * back through onTextChanged below.
 */
public class CreditCardEditText extends SoftEditText implements CreditCardTextWatcher.TextWatcherListener {
    private CreditCardListener creditCardListener;

    public void setCreditCardListener(CreditCardListener creditCardListener) {
        this.creditCardListener = creditCardListener;
    }

    public interface CreditCardListener {
        void onCreditCardDetected();
        void onCreditCardMatched();
        void onCreditCardError();
    }

    /**
     * Filled once in initView from CreditCardPatterns; list order matters, because both detection
     * loops stop at the first card that matches.
     */
    private List<CreditCard> creditCards;
    private Drawable cardDrawable;
    private CreditCardTextWatcher textWatcher;
    public static final String SEPARATOR = " ";
    private static int placeholderDrawableId = R.drawable.credit_card;
    /**
     * Null until a type or full pattern matches, and set back to null at the start of each
     * detection or validation pass.
     */
    private CreditCard selectedCard;

    private int maximumCreditCardLength;
    private int minimumCreditCardLength;
    private int cvcLength;

    public CreditCardEditText(Context context) {
        super(context);
        initView(context);
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    /**
     * Gets credit card drawable.
     *
     * @return the credit card drawable
     */
    public Drawable getCreditCardDrawable() {
        return cardDrawable;
    }

    /**
     * Gets type of selected credit card.
     *
     * @return the selected credit card type
     */
    public String getTypeOfSelectedCreditCard() {
        if (selectedCard != null) {
            return selectedCard.getType();
        }
        return null;
    }

    public int getMaximumCreditCardLength() {
        return maximumCreditCardLength;
    }

    public void setMaximumCreditCardLength(int maximumCreditCardLength) {
        this.maximumCreditCardLength = maximumCreditCardLength;
    }

    public int getMinimumCreditCardLength() {
        return minimumCreditCardLength;
    }

    public void setMinimumCreditCardLength(int minimumCreditCardLength) {
        this.minimumCreditCardLength = minimumCreditCardLength;
    }

    public int getCvcLength() {
        return cvcLength;
    }

    public void setCvcLength(int cvcLength) {
        this.cvcLength = cvcLength;
    }

    /**
     * Gets credit card number. This method strips the separator and validates the credit card number based on the
     * minimum and maximum set length. If the number is invalid this method will return null
     *
     * @return the credit card number
     */
    public String getCreditCardNumber() {
        // Returns null whenever the digit count, with separators removed, is outside the current
        // range, which is 13 to 19 until a card type narrows it.
        String creditCardNumber = getText().toString().replace(SEPARATOR, "");
        if (creditCardNumber.length() >= minimumCreditCardLength
                && creditCardNumber.length() <= maximumCreditCardLength) {
            return creditCardNumber;
        }
        return null;
    }

    public String getCreditCardNumberShort() {
        String creditCardNumber = getText().toString().replace(SEPARATOR, "");
        if (creditCardNumber.length() >= minimumCreditCardLength
                && creditCardNumber.length() <= maximumCreditCardLength) {
            // The range check guarantees at least the minimum length, so taking the last four
            // characters cannot go below index zero.
            return creditCardNumber.substring(creditCardNumber.length()-4);
        }
        return null;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        // The digits are formatted for display first; updateForNumber then selects the card and
        // reports to the listener, whatever the digit count.
        setText(insertSeparators(creditCardNumber));
        updateForNumber(creditCardNumber);
    }

    /**
     * Init the view and sets the listeners.
     *
     * @param context the context
     */
    private void initView(Context context) {
        minimumCreditCardLength = 13;
        maximumCreditCardLength = 19;
        cvcLength = 4;
        cardDrawable = getResources().getDrawable(placeholderDrawableId);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        creditCards = CreditCardPatterns.getCreditCardsPatterns(context);
        textWatcher = new CreditCardTextWatcher(this, this, SEPARATOR);
        addTextChangedListener(textWatcher);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false still lets the system handle the next action, such as moving
                // focus, after the number is checked.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    validateCreditCard(getText().toString());
                }
                return false;
            }
        });
        // Leaves room for one separator between groups of four: 16 digits take 16 + 3 = 19
        // characters, 19 digits 19 + 4 = 23.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaximumCreditCardLength() + (getMaximumCreditCardLength() - 1) / 4)});
    }

    @Override
    public void onTextChanged(EditText editText) {
        // Empty text skips detection, so clearing the field leaves the last selection, drawable
        // and limits as they were.
        if (!TextUtils.isEmpty(editText.getText().toString())) {
            // Detection has to run first, because it sets the maximum length that
            // validateCreditCard compares against.
            detectCardType(editText.getText().toString());
            validateCreditCard(editText.getText().toString());
        }
    }

    public void validateCreditCard(String num) {
        String number = num.replace(SEPARATOR, "");
        // The full check runs only at exactly the current maximum: if the detected card allows 16
        // digits, typing the sixteenth digit triggers it, and 17 is already blocked by the length
        // filter.
        if (number.length() == maximumCreditCardLength) {
            updateForNumber(number);
        }
    }

    private void updateForNumber(String number) {
        cardDrawable = getResources().getDrawable(placeholderDrawableId);
        selectedCard = null;
        if (creditCards != null && creditCards.size() > 0) {
            for (CreditCard creditCard : creditCards) {
                // String.matches needs the whole number to fit the full pattern, while
                // detectCardType below uses find on the shorter type pattern.
                if (number.matches(creditCard.getRegexPattern())) {
                    selectedCard = creditCard;
                    setMinimumCreditCardLength(selectedCard.getMinLength());
                    setMaximumCreditCardLength(selectedCard.getMaxLength());
                    setCvcLength(selectedCard.getCvcLength());
                    cardDrawable = creditCard.getDrawable();
                    break;
                }
            }
        }
        else {
            setMinimumCreditCardLength(13);
            setMaximumCreditCardLength(19);
            setCvcLength(4);
        }
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaximumCreditCardLength() + (getMaximumCreditCardLength() - 1) / 4)});
        // A card whose full pattern matches is reported as matched only when LunhCheck.doCheck
        // accepts the digits; a failed check and the case where no pattern matches both report an
        // error.
        if (selectedCard != null) {
            if (creditCardListener != null) {
                if (LunhCheck.doCheck(number)) {
                    creditCardListener.onCreditCardMatched();
                }
                else {
                    creditCardListener.onCreditCardError();
                }
            }
        }
        else if (creditCardListener != null) {
            creditCardListener.onCreditCardError();
        }
    }

    private void detectCardType(String num) {
        String number = num.replace(SEPARATOR, "");
        // The selection and its lengths are reset first, so a number that no type pattern matches
        // (any longer) keeps no earlier card; the loop below selects the card whose type pattern
        // matches.
        cardDrawable = getResources().getDrawable(placeholderDrawableId);
        selectedCard = null;
        setMinimumCreditCardLength(13);
        setMaximumCreditCardLength(19);
        setCvcLength(4);
        if (creditCards != null && creditCards.size() > 0) {
            for (CreditCard creditCard : creditCards) {
                // Every pattern is compiled again on each text change, and find accepts a match
                // anywhere in the digits.
                Pattern pattern = Pattern.compile(creditCard.getRegexTypePattern());
                Matcher matcher = pattern.matcher(number);
                if (matcher.find()) {
                    selectedCard = creditCard;
                    setMinimumCreditCardLength(selectedCard.getMinLength());
                    setMaximumCreditCardLength(selectedCard.getMaxLength());
                    setCvcLength(selectedCard.getCvcLength());
                    cardDrawable = creditCard.getDrawable();
                    // The else branch below, which turns the text red, runs only when the card
                    // list is null or empty, not when no type pattern matches.
                    setTextColor(Color.BLACK);
                    break;
                }
            }
        }
        else {
            setMinimumCreditCardLength(13);
            setMaximumCreditCardLength(19);
            setCvcLength(4);
            setTextColor(Color.RED);
        }
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaximumCreditCardLength() + (getMaximumCreditCardLength() - 1) / 4)});
        // The listener hears onCreditCardDetected after every non-empty edit, even when no card
        // was selected.
        if (creditCardListener != null) {
            creditCardListener.onCreditCardDetected();
        }
    }

    private String insertSeparators(String text) {
        Log.i("CC", "ADD SEPARATOR");
        String textWithNoSeparators = text.replace(" ", "");
        char sep = SEPARATOR.charAt(0);
        StringBuilder sb = new StringBuilder(textWithNoSeparators);
        // One separator goes after each complete group of four digits. The offset adds i for the
        // separators already inserted: for 16 digits the inserts go at 4, 9, 14 and 19.
        for (int i = 0; i < textWithNoSeparators.length()/4; i++) {
            sb.insert(i + ((i+1)*4), sep);
        }
        return sb.toString();
    }

}

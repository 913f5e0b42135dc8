package com.dradavex.onelinecreditcard;

import android.graphics.drawable.Drawable;

/**
 * The Creditcard.
 */
public class CreditCard {

    /**
     * Define Credit card types
     * VISA
     * MASTER_CARD
     * AMERICAN_EXPRESS
     * DINNERS
     * DISCOVER
     */
    public enum CreditCardTypeEnum {
        /**
         * cardType is the display name; creditCardTypes returns these names in declaration order.
         */
        VISA("Visa"),
        MASTER_CARD("MasterCard"),
        AMERICAN_EXPRESS("American Express"),
        DINNERS("Dinners"),
        DISCOVER("Discover");

        public final String cardType;

        CreditCardTypeEnum(String type) { cardType = type; }

        /**
         * Returns one display name per constant, so the array length always equals
         * values().length.
         */
        public static String[] creditCardTypes() {
            String[] types = new String[CreditCardTypeEnum.values().length];
            CreditCardTypeEnum[] cards = CreditCardTypeEnum.values();

            int count = 0;
            for (CreditCardTypeEnum card : cards) {
                types[count] = card.cardType;
                count++;
            }

            return types;
        }
    }

    /**
     * Checked with String.matches in CreditCardEditText, so it must match the whole digit string.
     */
    private String regexPattern;
    /**
     * Checked with Matcher.find on partial input, so unless anchored it can match anywhere in the
     * digits.
     */
    private String regexTypePattern;
    private Drawable drawable;
    private String type;
    private int minLength;
    private int maxLength;
    private int cvcLength;

    /**
     * Instantiates a new Creditcard.
     *
     * @param pattern       the regex to match the entire cc number
     * @param typePattern   the regex to determine the cc card type
     * @param drawable      the drawable
     * @param type          the type
     * @param minLength     the min length
     * @param maxLength     the max length
     * @param cvcLength     the maximum length of the CVC number
     */
    public CreditCard(String pattern,
                      String typePattern,
                      Drawable drawable,
                      String type,
                      int minLength,
                      int maxLength, int cvcLength) {
        // Only the four references are checked; the lengths are stored without any range check.
        if (pattern == null || typePattern == null || drawable == null || type == null) {
            throw new IllegalArgumentException();
        }
        this.regexPattern = pattern;
        this.regexTypePattern = typePattern;
        this.drawable = drawable;
        this.type = type;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.cvcLength = cvcLength;
    }

    public String getRegexPattern() {
        return regexPattern;
    }


    public String getRegexTypePattern() {
        return regexTypePattern;
    }


    public Drawable getDrawable() {
        return drawable;
    }


    public String getType() {
        return type;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getCvcLength() {
        return cvcLength;
    }
}

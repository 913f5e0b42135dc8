/*
 * Builds one CreditCard per brand by index. Entry i of each parallel array pairs with type name i
 * from CreditCardTypeEnum.creditCardTypes. The loop runs over that list's length, so every array
 * must keep its length and order.
 */
package com.dradavex.onelinecreditcard;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The supported card brands, one CreditCard each, in the order of CreditCard.CreditCardTypeEnum:
 * Visa, MasterCard, American Express, Dinners, Discover. The rows of the arrays below follow that
 * order.
 */
public class CreditCardPatterns {

    // Whole number, checked with matches.
    private static final String[] PATTERNS = {
            "^4[0-9]{12}(?:[0-9]{3})?$",
            "^(?:5[1-5][0-9]{2}|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)[0-9]{12}$",
            "^3[47][0-9]{13}$",
            "^3(?:0[0-5]|[68][0-9])[0-9]{11}$",
            "^6(?:011|5[0-9]{2})[0-9]{12}$"
    };

    // Leading digits, checked with find while the number is typed.
    private static final String[] TYPE_PATTERNS = {
            "^4",
            "^(5[1-5]|2[2-7])",
            "^3[47]",
            "^3(0[0-5]|[68])",
            "^6(011|5)"
    };

    /**
     * Brand icons, loaded as Drawables from the context's resources each time the list is built.
     */
    private static final int[] DRAWABLES = {
            R.drawable.cc_visa,
            R.drawable.cc_master_card,
            R.drawable.cc_american_express,
            R.drawable.cc_dinners,
            R.drawable.cc_discover
    };

    /**
     * Digit counts per brand. Visa accepts 13 to 16 here, though its full pattern matches only 13
     * or 16; American Express needs exactly 15.
     */
    private static final int[] MIN_LENGTHS = {13, 16, 15, 14, 16};
    private static final int[] MAX_LENGTHS = {16, 16, 15, 14, 16};
    /**
     * Security code length: 4 for American Express, 3 for the rest.
     */
    private static final int[] CVC_LENGTHS = {3, 3, 4, 3, 3};

    public static List<CreditCard> getCreditCardsPatterns(Context context) {
        String[] types = CreditCard.CreditCardTypeEnum.creditCardTypes();
        List<CreditCard> creditCards = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // Each call creates a new list and new Drawables.
            creditCards.add(new CreditCard(PATTERNS[i], TYPE_PATTERNS[i], context.getResources().getDrawable(DRAWABLES[i]),
                    types[i], MIN_LENGTHS[i], MAX_LENGTHS[i], CVC_LENGTHS[i]));
        }
        return creditCards;
    }
}

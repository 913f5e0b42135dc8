/*
 * Checks a string of decimal digits with the Luhn checksum: starting from the rightmost digit,
 * every second digit is doubled, and the total must be a multiple of ten.
 */
package com.dradavex.onelinecreditcard.utils;

@SuppressWarnings({"unused"})


public class LunhCheck {
    public static boolean doCheck(String cardNumber) {
        int length = cardNumber.length();
        int sum = 0;
        boolean alternate = false;
        for (int i = length - 1; i >= 0; i--) {
            int n = Integer.parseInt(cardNumber.substring(i, i + 1));
            if (alternate) {
                n *= 2;
                if (n > 9) {
                    // A doubled value above 9 is replaced by its digit sum, so 7 doubles to 14,
                    // which becomes 4 + 1 = 5.
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        return (sum % 10 == 0);
    }
}

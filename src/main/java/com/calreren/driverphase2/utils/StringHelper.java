/*
 * Static text helpers for names and prices: capitalizes a user name, formats amounts, and reads
 * formatted amounts back.
 */
package com.calreren.driverphase2.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringHelper {
    public static String formatUsername(String name) {
        if (name == null) {
            return null;
        }
        if (name.isEmpty()) {
            return name;
        }

        // Only the first character is upper-cased and the rest lowered: "jOHN DOE" becomes "John
        // doe".
        StringBuilder sb = new StringBuilder(name.toLowerCase());
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));

        return sb.toString();
    }

    public static String formatPrice(double value) {
        return formatPrice(value, false);
    }

    public static String formatPrice(double value, boolean addDollarSign) {
        // Uses digit grouping and two decimals, so 1234.5 becomes "1,234.50" in any device locale.
        DecimalFormat df = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        if (addDollarSign) {
            return "$" + df.format(value);
        }
        return df.format(value);
    }

    public static double cleanPriceString(String value) {
        // The remaining digits are read as cents, so "$1,234.50" gives 1234.5 and "$12" gives
        // 0.12. Text with any other character, such as a minus sign, gives 0.
        String cleanString = value.replaceAll("[$,.]", "");
        if (!TextUtils.isEmpty(cleanString) && TextUtils.isDigitsOnly(cleanString)) {
            return Double.parseDouble(cleanString) / 100;
        }

        return 0.00;
    }
}

/*
 * Pulls a number or a currency word out of price text and formats a float as a price.
 */
package nz.co.zenteto.util;

import java.text.DecimalFormat;

public class CurrencyUtil {


    public static float extractPrice(String txt)
    {
        // Removes every run of characters other than digits and dots, and any dot not followed by
        // a digit: "NZ$ 12.50." becomes "12.50", which is 12.5. Text with no digits leaves an
        // empty string, and parseFloat throws.
        return Float.parseFloat(txt.replaceAll("[^\\d.]+|\\.(?!\\d)", ""));
    }

    public static String extractCurrency(String txt)
    {
        // Returns what follows the first space, so "12.50 NZD" gives "NZD"; with no space, indexOf
        // gives -1 and the whole string comes back.
        int i = txt.indexOf(' ');
        return txt.substring(i+1);
    }
    
    public static String formatPrice(float p){

        // Always two decimals and at least one integer digit: 5 gives "5.00", 0.5 gives "0.50".
        String pattern = "0.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        return decimalFormat.format(p);
    }
}

package nz.co.zenteto.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

public class NumberUtil {
    public static String getRandomValue(float min, float max, int precision) {
        Random random = new Random();
        if(min < 0 || max <= min || precision < 0) {
            throw new IllegalArgumentException("RandomValue bounds error");
        }
        // Result lies in [min, max); String.format uses the default locale, so the decimal
        // separator may be a comma.
        return String.format("%." + precision + "f",random.nextDouble() * (max - min) + min);
    }

    public static float roundTwoDecimals(float f) {
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        // Formatted with a point whatever the device's locale, so Float.valueOf can parse it;
        // "#.##" drops trailing zeros, so 2.50 becomes 2.5.
        return Float.valueOf(df.format(f));
    }
}

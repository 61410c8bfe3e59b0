/*
 * Reports the device's current language and locale and turns them into strings the app uses
 * elsewhere. getLocale takes the first configured locale on Android N and later and the single
 * legacy locale before that, and every other method builds on it. getLanguageSuffix yields "_"
 * plus the language code when AppSettings accepts that language, and "_en" otherwise.
 */
package nz.co.zenteto.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class LanguageUtil {

    public enum LanguageCode {en, de, fr, zh}

    public static String getLanguageSuffix(Context context) {
        if (isLanguageTranslationSupported(context)) {
            return "_" + getLanguage(context);
        } else {
            return "_en";
        }
    }

    public static boolean deviceLanguageEqualsToLanguage(Context context, LanguageCode languageCode) {
        return getLanguage(context).equals(new Locale(languageCode.name()).getLanguage());
    }

    public static boolean isLanguageTranslationSupported(Context context) {
        return AppSettings.isLanguageSupported(context, getLanguage(context));
    }

    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    /**
     * Replaces underscores with hyphens, so en_NZ becomes en-NZ.
     */
    public static String getLanguageLocale(Context context) {
        return getLocale(context).toString().replace("_", "-");
    }

    @SuppressWarnings("deprecation")
    private static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return  context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return  context.getResources().getConfiguration().locale;
        }
    }

    /**
     * The name is given in the device's default display language, e.g. "German" for de on an
     * English device.
     */
    public static String getLanguageName(LanguageCode languageCode) {
        return new Locale(languageCode.name()).getDisplayName();
    }
}

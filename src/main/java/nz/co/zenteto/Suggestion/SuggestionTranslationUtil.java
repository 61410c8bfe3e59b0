/*
 * Chooses the language in which one suggestion's title and details are shown. It follows the app
 * language from LanguageUtil but falls back to English when the suggestion's title in that
 * language is null or blank. Title, details and notification title all resolve the language
 * through getSuggestionLanguage, so they agree. getBannerDisplayTitle adds the distance from the
 * last known location when the suggestion asks for it, and setDetails writes back into the wrapped
 * Suggestion.
 */
package nz.co.zenteto.Suggestion;

import android.content.Context;

import nz.co.zenteto.util.LanguageUtil;
import nz.co.zenteto.util.LocationHelper;

public class SuggestionTranslationUtil {

    private Suggestion suggestion;
    private Context context;

    public SuggestionTranslationUtil(Context context, Suggestion suggestion) {
        this.context = context;
        this.suggestion = suggestion;
    }

    /**
     * German, French and Chinese titles are trimmed and safe to trim, because
     * getSuggestionLanguage only picks them when non-null. The English title is returned
     * untrimmed.
     */
    public String getTitle() {

        String lang = getSuggestionLanguage();

        if (lang.equalsIgnoreCase("de"))
            return suggestion.getTitleDE().trim();
        else if (lang.equalsIgnoreCase("fr"))
            return suggestion.getTitleFR().trim();
        else if (lang.equalsIgnoreCase("zh"))
            return suggestion.getTitleZH().trim();
        else
            return suggestion.getTitleEN();
    }

    /**
     * The distance text is appended directly after the title, with no separator added here.
     */
    public String getBannerDisplayTitle() {
        if (suggestion.isShowDistance())
            return getTitle() + getDistance();
        else
            return getTitle();
    }

    /**
     * Measures from the last location LocationHelper holds to the suggestion's position, then
     * formats the result as rounded kilometres.
     */
    public String getDistance() {
        float distance = LocationHelper.getDistanceBetweenLastLocation(context, suggestion.getLocation());
        return LocationHelper.getKMRounded(context, distance);

    }

    /**
     * Only the title decides. For example, app language "FR" with a French title of "  " yields
     * "en", while a null French title falls through every branch to "en" as well.
     */
    public String getSuggestionLanguage() {
        String lang = LanguageUtil.getLanguage(context);
        if (lang.equalsIgnoreCase("de") && suggestion.getTitleDE() != null)
            return suggestion.getTitleDE().trim().isEmpty() ? "en" :  "de";
        else if (lang.equalsIgnoreCase("fr") && suggestion.getTitleFR() != null)
            return suggestion.getTitleFR().trim().isEmpty() ? "en" : "fr";
        else if (lang.equalsIgnoreCase("zh") && suggestion.getTitleZH() != null)
            return suggestion.getTitleZH().trim().isEmpty() ? "en" : "zh";
        else
            return "en";
    }

    /**
     * Returns the stored text for the requested language as-is, with no English fallback and no
     * trimming.
     */
    public String getDetails(LanguageUtil.LanguageCode languageCode) {
        String details;
        switch (languageCode) {
            case en:
                details = suggestion.getDetailsEn();
                break;
            case fr:
                details = suggestion.getDetailsFr();
                break;
            case zh:
                details = suggestion.getDetailsZh();
                break;
            case de:
                details = suggestion.getDetailsDe();
                break;
            default:
                details = suggestion.getDetailsEn();
                break;
        }

        return details;
    }

    /**
     * Uses the same resolved language as getTitle and trims the result in every branch.
     */
    public String getDetails() {
        String lang = getSuggestionLanguage();
        String details;
        switch (lang) {
            case "en":
                details = suggestion.getDetailsEn().trim();
                break;
            case "fr":
                details = suggestion.getDetailsFr().trim();
                break;
            case "zh":
                details = suggestion.getDetailsZh().trim();
                break;
            case "de":
                details = suggestion.getDetailsDe().trim();
                break;
            default:
                details = suggestion.getDetailsEn().trim();
                break;
        }

        return details;
    }

    /**
     * Writes into the wrapped Suggestion itself, so the change is visible to anyone else holding
     * that object; unmatched codes go to English.
     */
    public void setDetails(LanguageUtil.LanguageCode languageCode, String details) {
        switch (languageCode) {
            case en:
                suggestion.setDetailsEn(details);
                break;
            case fr:
                suggestion.setDetailsFr(details);
                break;
            case zh:
                suggestion.setDetailsZh(details);
                break;
            case de:
                suggestion.setDetailsDe(details);
                break;
            default:
                suggestion.setDetailsEn(details);
                break;
        }
    }

    public String getNotificationTitle() {
        // Trimming here also covers the English title, which getTitle returns untrimmed.
        return getTitle().trim();
    }
}

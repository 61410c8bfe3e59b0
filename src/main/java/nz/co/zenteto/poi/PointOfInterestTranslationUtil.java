/*
 * Picks and edits the per-language details text of a point of interest and formats its distance
 * from the last known location. getPoiLanguage chooses a language from device settings and from
 * which translations are present, and getDetails() reads the text in that language. The enum-based
 * getDetails and setDetails map a language code directly to the matching field.
 */
package nz.co.zenteto.poi;

import android.content.Context;

import nz.co.zenteto.util.LanguageUtil;
import nz.co.zenteto.util.LocationHelper;

/**
 * Utility functions to easier translated Point of interests details.
 */
public class PointOfInterestTranslationUtil {

    private Context context;

    private PointOfInterest poi;

    public PointOfInterestTranslationUtil(Context context, PointOfInterest poi) {
        this.context = context;
        this.poi = poi;
    }

    /**
     * Any code without its own case falls back to English. Unlike getDetails(), this returns the
     * stored text untrimmed.
     */
    public String getDetails(LanguageUtil.LanguageCode language) {
        String details;
        switch (language) {
            case en:
                details = poi.getDetailsEn();
                break;

            case fr:
                details = poi.getDetailsFr();
                break;

            case zh:
                details = poi.getDetailsZh();
                break;

            case de:
                details = poi.getDetailsDe();
                break;

            default:
                details = poi.getDetailsEn();
                break;
        }

        return details;
    }

    /**
     * getPoiLanguage returns "fr", "zh" or "de" only when that text is non-null and non-blank, so
     * those branches can trim it directly. For example, French details "  Bonjour " give
     * "Bonjour".
     */
    public String getDetails() {
        String details;

        switch (getPoiLanguage()) {
            case "fr":
                details = poi.getDetailsFr().trim();
                break;

            case "zh":
                details = poi.getDetailsZh().trim();
                break;

            case "de":
                details = poi.getDetailsDe().trim();
                break;

            default:
                details = poi.getDetailsEn().trim();
                break;
        }

        return details;
    }

    /**
     * Any code without its own case writes the English field, replacing the English text.
     */
    public void setDetails(LanguageUtil.LanguageCode language, String details) {
        switch (language) {
            case en:
                poi.setDetailsEn(details);
                break;

            case fr:
                poi.setDetailsFr(details);
                break;

            case zh:
                poi.setDetailsZh(details);
                break;

            case de:
                poi.setDetailsDe(details);
                break;

            default:
                poi.setDetailsEn(details);
                break;
        }
    }

    /**
     * Returns "en" when translation is unsupported, when the device language has no case here, or
     * when its translation is missing or blank. For example, a device set to "de" with
     * whitespace-only German details gets "en".
     */
    public String getPoiLanguage() {
        if (!LanguageUtil.isLanguageTranslationSupported(context)) {
            return "en";
        }

        String language;
        switch (LanguageUtil.getLanguage(context)) {
            case "fr":
                if (poi.getDetailsFr() != null && !poi.getDetailsFr().trim().isEmpty()) {
                    language = "fr";
                } else {
                    language = "en";
                }
                break;

            case "zh":
                if (poi.getDetailsZh() != null && !poi.getDetailsZh().trim().isEmpty()) {
                    language = "zh";
                } else {
                    language = "en";
                }
                break;

            case "de":
                if (poi.getDetailsDe() != null && !poi.getDetailsDe().trim().isEmpty()) {
                    language = "de";
                } else {
                    language = "en";
                }
                break;

            default:
                language = "en";
                break;
        }

        return language;
    }

    /**
     * Computes the formatted straight-line distance from the last known location.
     */
    public String getDistanceCrow() {
        // Gives the same distance as getDistance, formatted by a different LocationHelper method.
        float distance = LocationHelper.getDistanceBetweenLastLocation(context, poi.getLocation());
        return LocationHelper.getKmRoundedCrow(context, distance);
    }

    /**
     * Computes the formatted distance from the last known location.
     */
    public String getDistance() {
        float distance = LocationHelper.getDistanceBetweenLastLocation(context, poi.getLocation());
        return LocationHelper.getKMRounded(context, distance);
    }

}

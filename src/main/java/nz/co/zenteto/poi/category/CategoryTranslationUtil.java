/*
 * Chooses which language a category's name and subtitle are shown in, and reads or writes the
 * per-language name and subtitle fields of one wrapped Category. getCategoryLanguage picks the
 * language from the device setting and from whether the category has a non-blank name in that
 * language. The no-argument getName and getSubtitle build on that choice. The overloads that take
 * a LanguageCode read or write exactly that code's field, using the English field in the default
 * branch. Both setters change the wrapped Category in place.
 */
package nz.co.zenteto.poi.category;

import android.content.Context;

import nz.co.zenteto.util.LanguageUtil;

/**
 * Retrieves the translated subtitle and name for a category.
 * If the text is empty then default to english
 */
public class CategoryTranslationUtil {

    private Context context;
    private Category category;

    public CategoryTranslationUtil(Context context, Category category) {
        this.context = context;
        this.category = category;
    }

    /**
     * Returns English when translation is not supported. Otherwise it returns de, fr or zh when
     * the device language matches one of them and the category's name in that language is
     * non-blank after trimming. For example, device "fr" with a French name of "  " gives "en".
     * Only names are checked here; subtitles are never consulted.
     */
    public String getCategoryLanguage() {

        if (!LanguageUtil.isLanguageTranslationSupported(context)) {
            return LanguageUtil.LanguageCode.en.toString();
        }

        String lang = LanguageUtil.getLanguage(context);

        if (lang.equalsIgnoreCase(LanguageUtil.LanguageCode.de.toString())) {
            return !category.getNameDe().trim().isEmpty() ? LanguageUtil.LanguageCode.de.toString() : LanguageUtil.LanguageCode.en.toString();
        }

        if (lang.equalsIgnoreCase(LanguageUtil.LanguageCode.fr.toString())) {
            return !category.getNameFr().trim().isEmpty() ? LanguageUtil.LanguageCode.fr.toString() : LanguageUtil.LanguageCode.en.toString();
        }

        if (lang.equalsIgnoreCase(LanguageUtil.LanguageCode.zh.toString())) {
            return !category.getNameZh().trim().isEmpty() ? LanguageUtil.LanguageCode.zh.toString() : LanguageUtil.LanguageCode.en.toString();
        }

        return LanguageUtil.LanguageCode.en.toString();

    }

    /**
     * Unlike the no-argument getSubtitle, this returns the exact field for the code with no
     * fallback to English when it is empty.
     */
    public String getSubtitle(LanguageUtil.LanguageCode languageCode) {
        switch (languageCode) {
            case en:
                return category.getSubtitleEn();
            case fr:
                return category.getSubtitleFr();
            case zh:
                return category.getSubtitleZh();
            case de:
                return category.getSubtitleDe();
            default:
                return category.getSubtitleEn();
        }
    }

    /**
     * Takes the language chosen by name, then falls back to the English subtitle when that
     * language's subtitle is null or empty. A category with a German name but no German subtitle
     * therefore shows the German name with the English subtitle. Subtitles are not trimmed before
     * the empty check.
     */
    public String getSubtitle() {

        String categoryLanguage = this.getCategoryLanguage();

        if (categoryLanguage.equalsIgnoreCase(LanguageUtil.LanguageCode.de.toString())) {
            return category.getSubtitleDe() != null && !category.getSubtitleDe().isEmpty() ? category.getSubtitleDe() : category.getSubtitleEn();
        }

        if (categoryLanguage.equalsIgnoreCase(LanguageUtil.LanguageCode.fr.toString())) {
            return category.getSubtitleFr() != null && !category.getSubtitleFr().isEmpty() ? category.getSubtitleFr() : category.getSubtitleEn();
        }

        if (categoryLanguage.equalsIgnoreCase(LanguageUtil.LanguageCode.zh.toString())) {
            return category.getSubtitleZh() != null && !category.getSubtitleZh().isEmpty() ? category.getSubtitleZh() : category.getSubtitleEn();
        }

        return category.getSubtitleEn();
    }

    /**
     * Writes into the wrapped Category; the default branch writes the English field.
     */
    public void setSubtitle(LanguageUtil.LanguageCode languageCode, String subtitle) {
        switch (languageCode) {
            case en:
                category.setSubtitleEn(subtitle);
                break;
            case fr:
                category.setSubtitleFr(subtitle);
                break;
            case zh:
                category.setSubtitleZh(subtitle);
                break;
            case de:
                category.setSubtitleDe(subtitle);
                break;
            default:
                category.setSubtitleEn(subtitle);
        }
    }

    /**
     * Returns the stored field for the exact code, untrimmed and without fallback.
     */
    public String getName(LanguageUtil.LanguageCode languageCode) {
        switch (languageCode) {
            case en:
                return category.getNameEn();
            case fr:
                return category.getNameFr();
            case zh:
                return category.getNameZh();
            case de:
                return category.getNameDe();
            default:
                return category.getNameEn();
        }
    }

    /**
     * Translated names are returned trimmed, while the English name is returned as stored. Because
     * getCategoryLanguage only picks a translation whose trimmed name is non-empty, a de, fr or zh
     * result here is never blank.
     */
    public String getName() {

        String categoryLanguage = this.getCategoryLanguage();

        if (categoryLanguage.equalsIgnoreCase(LanguageUtil.LanguageCode.de.toString())) {
            return category.getNameDe().trim();
        }

        if (categoryLanguage.equalsIgnoreCase(LanguageUtil.LanguageCode.fr.toString())) {
            return category.getNameFr().trim();
        }

        if (categoryLanguage.equalsIgnoreCase(LanguageUtil.LanguageCode.zh.toString())) {
            return category.getNameZh().trim();
        }

        return category.getNameEn();
    }

    /**
     * Writes into the wrapped Category; the default branch writes the English name.
     */
    public void setName(LanguageUtil.LanguageCode languageCode, String name) {
        switch (languageCode) {
            case en:
                category.setNameEn(name);
                break;
            case fr:
                category.setNameFr(name);
                break;
            case zh:
                category.setNameZh(name);
                break;
            case de:
                category.setNameDe(name);
                break;
            default:
                category.setNameEn(name);
        }
    }

}

package nz.co.zenteto.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import nz.co.zenteto.util.LanguageUtil;
import nz.co.zenteto.util.ResourceUtil;

/**
 * A custom entry of the navigation drawer, read from the database: a title in each supported
 * language, an optional icon and the link the entry opens (a web page, a phone number to call or
 * an email address).
 */
public class MenuCategory {

    private Context context;
    private String titleEn;
    private String titleDe;
    private String titleFr;
    private String titleZh;
    private int iconId;
    private String url;

    /**
     * The context decides the language the title is shown in.
     */
    public MenuCategory(Context context) {
        this.context = context;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public void setTitleDe(String titleDe) {
        this.titleDe = titleDe;
    }

    public void setTitleFr(String titleFr) {
        this.titleFr = titleFr;
    }

    public void setTitleZh(String titleZh) {
        this.titleZh = titleZh;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The English title, used for tracking whatever the display language.
     */
    public String getTitleDefault() {
        return titleEn;
    }

    /**
     * The title in the language picked by getCategoryLanguage.
     */
    public String getTitle() {
        // getCategoryLanguage names de, fr or zh only when that title is non-blank, so these trim
        // calls never see null.
        String language = getCategoryLanguage();
        if (language.equals(LanguageUtil.LanguageCode.de.toString())) {
            return titleDe.trim();
        }
        if (language.equals(LanguageUtil.LanguageCode.fr.toString())) {
            return titleFr.trim();
        }
        if (language.equals(LanguageUtil.LanguageCode.zh.toString())) {
            return titleZh.trim();
        }
        // Unlike the others, the English title comes back untrimmed and may be null.
        return titleEn;
    }

    /**
     * The device language when translation is supported and the entry has a non-blank title in
     * it, otherwise "en".
     */
    public String getCategoryLanguage() {
        // Without translation support, English is used whatever the device language.
        if (!LanguageUtil.isLanguageTranslationSupported(context)) {
            return LanguageUtil.LanguageCode.en.toString();
        }

        String lang = LanguageUtil.getLanguage(context);

        // Compared ignoring case; e.g. device language "DE" with a title_de of only spaces falls
        // back to "en".
        if (lang.equalsIgnoreCase(LanguageUtil.LanguageCode.de.toString()) && !isBlank(titleDe)) {
            return LanguageUtil.LanguageCode.de.toString();
        }
        if (lang.equalsIgnoreCase(LanguageUtil.LanguageCode.fr.toString()) && !isBlank(titleFr)) {
            return LanguageUtil.LanguageCode.fr.toString();
        }
        if (lang.equalsIgnoreCase(LanguageUtil.LanguageCode.zh.toString()) && !isBlank(titleZh)) {
            return LanguageUtil.LanguageCode.zh.toString();
        }
        return LanguageUtil.LanguageCode.en.toString();
    }

    /**
     * The menu_icon_ drawable of the icon id, or 0 for an entry without an icon.
     */
    public int getIconResourceId() {
        return ResourceUtil.getSliderIconResourceId(iconId);
    }

    /**
     * Opens the entry's link with whatever app handles it: "https://..." in the browser, "tel:..."
     * in the dialer, "mailto:..." in an email app. An entry without a link gives null.
     */
    public Intent getMenuIntent(Context context) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // The scheme picks the app; when none handles it, starting the intent throws
        // ActivityNotFoundException.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static boolean isBlank(String text) {
        // Null, empty and whitespace-only titles all count as blank.
        return text == null || text.trim().isEmpty();
    }
}

/*
 * Chooses which language version of a comment and of its reply to show, and reads or writes the
 * English, Chinese, German and French fields of one wrapped Comment. The display language follows
 * the device language, checked as German, Chinese and then French. It falls back to English when
 * the matching text is empty or the device uses another language. The Original getters return the
 * text in the comment's original language only when that differs from the displayed language. The
 * needsDisplayEnglish checks report whether neither the original nor the displayed language is
 * English.
 */
package nz.co.zenteto.profile.comment;

import android.content.Context;

import nz.co.zenteto.util.LanguageUtil;

public class CommentTranslationUtil {

    private Comment comment;
    private Context context;

    /**
     * Keeps a reference to the comment, so the setters change that same object.
     */
    public CommentTranslationUtil(Context context, Comment comment) {
        this.comment = comment;
        this.context = context;
    }

    /**
     * Any language outside the four falls back to the English field.
     */
    public String getComment(LanguageUtil.LanguageCode languageCode) {

        switch (languageCode) {
            case en:
                return comment.getCommentEN();
            case zh:
                return comment.getCommentZH();
            case de:
                return comment.getCommentDE();
            case fr:
                return comment.getCommentFR();
            default:
                return comment.getCommentEN();
        }
    }

    /**
     * Returns the text in the language chosen by getCommentDisplayLanguageCode.
     */
    public String getComment() {
        switch (getCommentDisplayLanguageCode()) {
            case en:
                return comment.getCommentEN();
            case zh:
                return comment.getCommentZH();
            case de:
                return comment.getCommentDE();
            case fr:
                return comment.getCommentFR();
            default:
                return comment.getCommentEN();
        }
    }

    /**
     * For example, on a German device with German text present and original language zh, this
     * returns the Chinese text; with original de it returns null. A null code or field ends in a
     * NullPointerException, which turns into null here.
     */
    public String getCommentOriginal() {
        try {
            // The original language is already the displayed one
            if (getCommentDisplayLanguageCode().equals(comment.getCommentOriginalLanguageCode())) {
                return null;
            }
            //Get original comment text
            return getComment(comment.getCommentOriginalLanguageCode());
        } catch (IllegalArgumentException iae) {
            return null;
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Simply determine which language should be displayed based on system language
     *
     * @return language code to display
     */
    private LanguageUtil.LanguageCode getCommentDisplayLanguageCode() {

        // On a French device with empty French text, this falls through to English. A null field
        // would throw from isEmpty.
        if (LanguageUtil.deviceLanguageEqualsToLanguage(context, LanguageUtil.LanguageCode.de)) {

            if (comment.getCommentDE().isEmpty()) {
                return LanguageUtil.LanguageCode.en;
            }

            return LanguageUtil.LanguageCode.de;

        } else if (LanguageUtil.deviceLanguageEqualsToLanguage(context, LanguageUtil.LanguageCode.zh)) {

            if (comment.getCommentZH().isEmpty()) {
                return LanguageUtil.LanguageCode.en;
            }

            return LanguageUtil.LanguageCode.zh;

        } else if (LanguageUtil.deviceLanguageEqualsToLanguage(context, LanguageUtil.LanguageCode.fr)) {

            if (comment.getCommentFR().isEmpty()) {
                return LanguageUtil.LanguageCode.en;
            }

            return LanguageUtil.LanguageCode.fr;
        }

        return LanguageUtil.LanguageCode.en;
    }

    /**
     * Codes outside the four write the English field.
     */
    public void setComment(LanguageUtil.LanguageCode languageCode, String text) {

        switch (languageCode) {
            case en:
                comment.setCommentEN(text);
                break;
            case zh:
                comment.setCommentZH(text);
                break;
            case de:
                comment.setCommentDE(text);
                break;
            case fr:
                comment.setCommentFR(text);
                break;
            default:
                comment.setCommentEN(text);
                break;
        }
    }

    /**
     * Same mapping as getComment, applied to the reply fields.
     */
    public String getReply(LanguageUtil.LanguageCode languageCode) {

        switch (languageCode) {
            case en:
                return comment.getReplyEN();
            case zh:
                return comment.getReplyZH();
            case de:
                return comment.getReplyDE();
            case fr:
                return comment.getReplyFR();
            default:
                return comment.getReplyEN();
        }
    }

    /**
     * Uses the reply's own display language, which can differ from the comment's when their
     * translated fields differ.
     */
    public String getReply() {
        switch (getReplyDisplayLanguageCode()) {
            case en:
                return comment.getReplyEN();
            case zh:
                return comment.getReplyZH();
            case de:
                return comment.getReplyDE();
            case fr:
                return comment.getReplyFR();
            default:
                return comment.getReplyEN();
        }
    }

    /**
     * Returns null when the reply's original language is the one displayed, or when the lookup
     * throws.
     */
    public String getReplyOriginal() {
        try {
            // The original language is already the displayed one
            if (getReplyDisplayLanguageCode().equals(comment.getReplyOriginalLanguageCode())) {
                return null;
            }
            //Get original reply text
            return getReply(comment.getReplyOriginalLanguageCode());
        } catch (IllegalArgumentException iae) {
            return null;
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Simply determine which language should be displayed based on system language
     *
     * @return language code to display
     */
    private LanguageUtil.LanguageCode getReplyDisplayLanguageCode() {

        // Same order and English fallback as for comments, but tested against the reply fields.
        if (LanguageUtil.deviceLanguageEqualsToLanguage(context, LanguageUtil.LanguageCode.de)) {

            if (comment.getReplyDE().isEmpty()) {
                return LanguageUtil.LanguageCode.en;
            }

            return LanguageUtil.LanguageCode.de;

        } else if (LanguageUtil.deviceLanguageEqualsToLanguage(context, LanguageUtil.LanguageCode.zh)) {

            if (comment.getReplyZH().isEmpty()) {
                return LanguageUtil.LanguageCode.en;
            }

            return LanguageUtil.LanguageCode.zh;

        } else if (LanguageUtil.deviceLanguageEqualsToLanguage(context, LanguageUtil.LanguageCode.fr)) {

            if (comment.getReplyFR().isEmpty()) {
                return LanguageUtil.LanguageCode.en;
            }

            return LanguageUtil.LanguageCode.fr;
        }

        return LanguageUtil.LanguageCode.en;
    }


    /**
     * Codes outside the four write the English reply field.
     */
    public void setReply(LanguageUtil.LanguageCode languageCode, String text) {

        switch (languageCode) {
            case en:
                comment.setReplyEN(text);
                break;
            case zh:
                comment.setReplyZH(text);
                break;
            case de:
                comment.setReplyDE(text);
                break;
            case fr:
                comment.setReplyFR(text);
                break;
            default:
                comment.setReplyEN(text);
                break;
        }
    }

    /**
     * Returns whether we need to display the english comment field, which depends both on
     * the original language of the comment and the language displayed
     */
    public boolean needsDisplayEnglishComment() {

        // True only when the original is not English and the displayed language is not English
        // either; for example, a German original shown in German gives true.
        if (comment.getCommentOriginalLanguageCode() == LanguageUtil.LanguageCode.en) {
            return false;
        } else if (getCommentDisplayLanguageCode() == LanguageUtil.LanguageCode.en) {
            return false;
        }

        return true;
    }

    /**
     * Returns whether we need to display the english reply field, which depends both on
     * the original language of the reply and the language displayed
     */
    public boolean needsDisplayEnglishReply() {

        // Checks the same two conditions as needsDisplayEnglishComment in the opposite order. The
        // result is the same, since both must be non-English.
        if (getReplyDisplayLanguageCode() == LanguageUtil.LanguageCode.en) {
            return false;
        } else if (comment.getReplyOriginalLanguageCode() == LanguageUtil.LanguageCode.en) {
            return false;
        }

        return true;
    }
}

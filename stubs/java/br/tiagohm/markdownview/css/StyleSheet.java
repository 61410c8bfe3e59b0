// Stand-in for the unserved library MarkdownView (br.tiagohm.markdownview), written from the app's
// calls: a style sheet built from font faces and rules, given to MarkdownView as CSS text.
package br.tiagohm.markdownview.css;

import java.util.ArrayList;
import java.util.List;

public abstract class StyleSheet {

    private final List<String> fontFaces = new ArrayList<>();
    private final List<String> rules = new ArrayList<>();

    public void addFontFace(String fontFamily, String fontStretch, String fontStyle, String fontWeight, String src) {
        fontFaces.add("@font-face {font-family: " + fontFamily + ";font-stretch: " + fontStretch
                + ";font-style: " + fontStyle + ";font-weight: " + fontWeight + ";src: " + src + ";}");
    }

    /**
     * Rules are written in the order they are added, so a later rule for the same selector
     * overrides an earlier one.
     */
    public void addRule(String selector, String... declarations) {
        StringBuilder rule = new StringBuilder(selector).append(" {");
        for (String declaration : declarations) {
            rule.append(declaration).append(';');
        }
        rules.add(rule.append('}').toString());
    }

    /**
     * The CSS text: font faces first, then the rules.
     */
    @Override
    public String toString() {
        StringBuilder css = new StringBuilder();
        for (String fontFace : fontFaces) {
            css.append(fontFace).append('\n');
        }
        for (String rule : rules) {
            css.append(rule).append('\n');
        }
        return css.toString();
    }
}

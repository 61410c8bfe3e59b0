/*
 * Markdown stylesheet that starts from the library's Github style and overrides it in the
 * constructor. It registers a font from the app's font resources and sets body, paragraph and
 * heading typography, with colors read from app color resources. It also styles images with a grey
 * placeholder box and caption and hides the .scrollup element. getStringColor turns each color
 * resource into a CSS hex string for those rules.
 */
package nz.co.zenteto.ui;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import br.tiagohm.markdownview.css.styles.Github;

import nz.co.zenteto.R;

public class MarkdownStyle extends Github {
    private Context context;

    public MarkdownStyle(Context context) {
        // Must be assigned before the addRule calls below, since getStringColor reads it.
        this.context = context;
        addFontFace(
                "Axiforma",
                "normal",
                "normal",
                "normal",
                "url('file:///android_res/font/axiforma_regular.otf')");

        /**
         * Override Github rules
         */
        addRule(
                "body",
                "font-family: \"Axiforma\"",
                "color: " + getStringColor(R.color.text_dark),
                "font-size: 14px ",
                "line-height: 1.3",
                "padding: 0px",
                "margin-bottom: 0 !important");
        addRule(
                ".container",
                "padding: 0"
        );
        addRule(
                "p",
                "margin: 0 0 16px"
        );
        addRule("h1", "color: " + getStringColor(R.color.secondaryColor));
        addRule("h2", "color: " + getStringColor(R.color.secondaryColor));
        addRule("h3", "font-size: 18px");
        addRule("h4", "font-size: 16px");
        addRule("h5", "font-size: 14px");
        addRule("h6", "font-size: 14px");


        /** Broken image rules */

        addRule(
                "img",
                "text-align: center",
                " max-width: 100%;",
                "line-height: 1",
                "  height: auto",
                "  display: block",
                "  position: relative"
        );

        // The placeholder box spans the image width and is 10px taller than the image. It is
        // positioned absolutely against the img, which the rule above makes position: relative.
        addRule(
                "img:before",
                " content: \" \"",
                "  display: block",
                "  position: absolute",
                "  left: 0",
                "  height: calc(100% + 10px)",
                "  width: 100%",
                "  background-color: rgb(230, 230, 230)"
        );

        // The caption text ends with the image's alt attribute, centred and 5px from the top of
        // the box.
        addRule(
                "img:after",
                " content: \"\\f127\" \" Broken Image of \" attr(alt)",
                "  display: block",
                "  font-size: 12px",
                "  color: rgb(100, 100, 100)",
                "  position: absolute",
                "  top: 5px",
                "  left: 0",
                "  width: 100%",
                "  text-align: center;"
        );


        /** Back to top rules */
        addRule(
                ".scrollup",
                "display: none"
        );
    }

    /**
     * Masking with 0xffffff drops alpha, so CSS gets #rrggbb, padded with leading zeros.
     */
    private String getStringColor(@ColorRes int color) {
        String colorString = "#";
        // Example: a resource color 0xFF336699 masks to 0x336699 and yields "#336699", and
        // 0xFF0000FF yields "#0000ff".
        String hexColor = String.format("%06x", ContextCompat.getColor(context, color) & 0xffffff);
        colorString += hexColor;
        return colorString;
    }
}

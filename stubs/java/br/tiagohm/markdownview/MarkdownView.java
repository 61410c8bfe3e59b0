// Stand-in for the unserved library MarkdownView (br.tiagohm.markdownview), written from the app's
// calls: a WebView that renders Markdown to HTML with commonmark and shows it with the added style
// sheets' CSS.
package br.tiagohm.markdownview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.util.ArrayList;
import java.util.List;

import br.tiagohm.markdownview.css.StyleSheet;

public class MarkdownView extends WebView {

    private final List<StyleSheet> styleSheets = new ArrayList<>();

    public MarkdownView(Context context) {
        super(context);
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Style sheets apply in the order they are added, to the next loadMarkdown.
     */
    public void addStyleSheet(StyleSheet styleSheet) {
        styleSheets.add(styleSheet);
    }

    public void loadMarkdown(String markdown) {
        // Plain commonmark without extensions, so tables and strikethrough stay text here, while
        // the library renders them.
        String body = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        for (StyleSheet styleSheet : styleSheets) {
            html.append("<style>").append(styleSheet).append("</style>");
        }
        html.append("</head><body><div class=\"container\">").append(body).append("</div></body></html>");
        // A file base URL lets the style sheets load fonts from file:///android_res/.
        loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "UTF-8", null);
    }
}

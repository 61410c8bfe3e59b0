// Stand-in for the unserved library MarkdownView (br.tiagohm.markdownview), written from the app's
// calls: a plain GitHub-like base style that subclasses extend with their own rules.
package br.tiagohm.markdownview.css.styles;

import br.tiagohm.markdownview.css.StyleSheet;

public class Github extends StyleSheet {

    public Github() {
        addRule("body", "font-family: -apple-system, \"Helvetica Neue\", Helvetica, Arial, sans-serif",
                "font-size: 16px", "line-height: 1.5", "color: #333333", "background-color: #ffffff",
                "word-wrap: break-word", "margin: 0", "padding: 16px");
        addRule(".container", "max-width: 100%", "padding: 16px");
        addRule("h1, h2, h3, h4, h5, h6", "margin-top: 24px", "margin-bottom: 16px", "font-weight: 600",
                "line-height: 1.25");
        addRule("h1", "font-size: 2em", "padding-bottom: 0.3em", "border-bottom: 1px solid #eaecef");
        addRule("h2", "font-size: 1.5em", "padding-bottom: 0.3em", "border-bottom: 1px solid #eaecef");
        addRule("h3", "font-size: 1.25em");
        addRule("h4", "font-size: 1em");
        addRule("h5", "font-size: 0.875em");
        addRule("h6", "font-size: 0.85em", "color: #6a737d");
        addRule("p, blockquote, ul, ol, table, pre", "margin-top: 0", "margin-bottom: 16px");
        addRule("a", "color: #0366d6", "text-decoration: none");
        addRule("ul, ol", "padding-left: 2em");
        addRule("blockquote", "padding: 0 1em", "color: #6a737d", "border-left: 4px solid #dfe2e5");
        addRule("code", "padding: 0.2em 0.4em", "font-size: 85%", "background-color: #f3f4f4",
                "border-radius: 3px", "font-family: monospace");
        addRule("pre", "padding: 16px", "overflow: auto", "background-color: #f6f8fa", "border-radius: 3px");
        addRule("pre code", "padding: 0", "background-color: transparent");
        addRule("table", "border-collapse: collapse");
        addRule("th, td", "padding: 6px 13px", "border: 1px solid #dfe2e5");
        addRule("hr", "height: 1px", "margin: 24px 0", "border: 0", "background-color: #e1e4e8");
        addRule("img", "max-width: 100%");
    }
}

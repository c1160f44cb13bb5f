/*
 * Adds list and strike-through handling to Android's Html parsing. List tags only start a new
 * line, and each list item opens on a fresh line with a bullet. An opening strike tag leaves a
 * zero-width placeholder span, and the matching closing tag stretches that span to the current end
 * of the text.
 */
package editor;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Tags that FullHtml leaves to it: lists (ul, ol, li) and strike-through (s, strike, del).
 */
public class HtmlTagHandler implements Html.TagHandler {
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equals("ul") || tag.equals("ol")) {
            // Both opening and closing list tags only break the line; no indent or numbering is
            // added, so ol items also get bullets.
            newline(output);
        } else if (tag.equals("li")) {
            newline(output);
            if (opening) output.append("• ");
        } else if (tag.equals("s") || tag.equals("strike") || tag.equals("del")) {
            int len = output.length();
            if (opening) {
                // SPAN_MARK_MARK at len..len holds the start position while text is appended after
                // it; the closing tag recognises the span by this flag.
                output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
                return;
            }
            StrikethroughSpan[] spans = output.getSpans(0, len, StrikethroughSpan.class);
            // The array is walked from its end, and the first span still flagged as a mark becomes
            // a real span from its start to len. If no mark is found, the closing tag changes
            // nothing.
            for (int i = spans.length - 1; i >= 0; i--) {
                if (output.getSpanFlags(spans[i]) == Spannable.SPAN_MARK_MARK) {
                    output.setSpan(spans[i], output.getSpanStart(spans[i]), len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return;
                }
            }
        }
    }

    private static void newline(Editable output) {
        // Nothing is added to empty output or output already ending in a newline, so nested or
        // adjacent list tags never stack blank lines.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') output.append('\n');
    }
}

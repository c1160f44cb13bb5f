/*
 * Turns an HTML string into a vertical run of views. The SAX parser from editor.tagsoup feeds the
 * Converter, which builds styled text in one SpannableStringBuilder. Each img, and the end of
 * parsing, flushes that text into a TextView, so text and images keep the document's order. Bold,
 * italic and underline are tracked with marker spans that become style spans at the closing tag.
 * Block tags add line breaks, and other tags go to the caller's TagHandler with the same builder.
 */
package editor;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import editor.tagsoup.jaxp.SAXFactoryImpl;

/**
 * Renders HTML into a LinearLayout: each run of text becomes a TextView, each img an ImageView
 * whose drawable comes from the getter. Tags not handled here go to the TagHandler.
 */
public class FullHtml {

    public static void fromHtml(LinearLayout container, String html, Html.ImageGetter getter, Html.TagHandler handler) {
        try {
            XMLReader reader = new SAXFactoryImpl().newSAXParser().getXMLReader();
            Converter converter = new Converter(container, getter, handler, reader);
            reader.setContentHandler(converter);
            reader.parse(new InputSource(new StringReader(html)));
            // Adds the text that follows the last image, which no img tag flushes.
            converter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty marker types; close finds an open tag's mark by its class.
     */
    private static class Bold { }
    private static class Italic { }
    private static class Underline { }

    private static class Converter extends DefaultHandler {
        LinearLayout container;
        Html.ImageGetter getter;
        Html.TagHandler handler;
        XMLReader reader;
        /**
         * Replaced with a new builder at each flush, so the TagHandler works on the text gathered
         * since the last image.
         */
        SpannableStringBuilder out = new SpannableStringBuilder();

        Converter(LinearLayout container, Html.ImageGetter getter, Html.TagHandler handler, XMLReader reader) {
            this.container = container;
            this.getter = getter;
            this.handler = handler;
            this.reader = reader;
        }

        /** Adds the text gathered so far as a TextView, unless it is blank. */
        void flush() {
            // Trims whitespace at both ends: " hi\n" becomes "hi", and text that is only spaces
            // adds no view.
            int start = 0, end = out.length();
            while (start < end && Character.isWhitespace(out.charAt(start))) start++;
            while (end > start && Character.isWhitespace(out.charAt(end - 1))) end--;
            if (start < end) {
                TextView tv = new TextView(container.getContext());
                tv.setText(out.subSequence(start, end));
                container.addView(tv);
            }
            out = new SpannableStringBuilder();
        }

        void newline() {
            // Adds a break only when the text does not already end in one, so nested or adjacent
            // blocks give one break.
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
        }

        void mark(Object mark) {
            int len = out.length();
            // A zero-length SPAN_MARK_MARK span stays at its position as text is appended, marking
            // where the tag opened.
            out.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
        }

        void close(Class<?> kind, Object span) {
            Object[] marks = out.getSpans(0, out.length(), kind);
            if (marks.length == 0) return;
            // Takes the last matching mark, removes it, and styles from its position to the end;
            // no span is set if the tag enclosed no text.
            int start = out.getSpanStart(marks[marks.length - 1]);
            out.removeSpan(marks[marks.length - 1]);
            if (start < out.length()) out.setSpan(span, start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        static boolean block(String tag) {
            // Matches p, div, and h followed by one digit, such as h1 or h6.
            return tag.equals("p") || tag.equals("div") || (tag.length() == 2 && tag.charAt(0) == 'h' && Character.isDigit(tag.charAt(1)));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Compares tag names in lower case, so B and b are treated the same.
            String tag = localName.toLowerCase();
            if (tag.equals("br")) {
                out.append('\n');
            } else if (block(tag)) {
                newline();
            } else if (tag.equals("b") || tag.equals("strong")) {
                mark(new Bold());
            } else if (tag.equals("i") || tag.equals("em")) {
                mark(new Italic());
            } else if (tag.equals("u")) {
                mark(new Underline());
            } else if (tag.equals("img")) {
                // Ends the current text block, so the image sits after it in the container.
                flush();
                ImageView iv = new ImageView(container.getContext());
                iv.setAdjustViewBounds(true);
                // getValue returns null when src is absent, and the getter then receives null.
                iv.setImageDrawable(getter.getDrawable(attributes.getValue("src")));
                container.addView(iv);
            } else {
                // Other start tags go to the caller's handler with the live builder, so it can
                // append or mark text.
                handler.handleTag(true, tag, out, reader);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String tag = localName.toLowerCase();
            if (block(tag)) {
                newline();
            } else if (tag.equals("b") || tag.equals("strong")) {
                close(Bold.class, new StyleSpan(Typeface.BOLD));
            } else if (tag.equals("i") || tag.equals("em")) {
                close(Italic.class, new StyleSpan(Typeface.ITALIC));
            } else if (tag.equals("u")) {
                close(Underline.class, new UnderlineSpan());
            } else {
                handler.handleTag(false, tag, out, reader);
            }
        }

        /** Whitespace collapses to one space, as in a browser. */
        @Override
        public void characters(char[] ch, int start, int length) {
            for (int i = start; i < start + length; i++) {
                char c = ch[i];
                // Collapses whitespace runs to one space and adds none at the start or after a
                // line break; "a \n  b" becomes "a b".
                if (Character.isWhitespace(c)) {
                    int len = out.length();
                    if (len > 0 && out.charAt(len - 1) != ' ' && out.charAt(len - 1) != '\n') out.append(' ');
                } else {
                    out.append(c);
                }
            }
        }
    }
}

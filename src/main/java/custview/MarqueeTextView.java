/*
 * Single-line text view that scrolls its text sideways once startScroll is called, and holds a
 * separate title string for callers to read back.
 */
package custview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line notice that scrolls horizontally; keeps a title for the detail dialog.
 */
public class MarqueeTextView extends TextView {
    private String title;

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getMargueeString() {
        return getText().toString();
    }

    public void startScroll() {
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without end; the marquee runs only while the view is selected,
        // hence setSelected(true).
        setMarqueeRepeatLimit(-1);
        setSelected(true);
    }
}

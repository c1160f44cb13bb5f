/*
 * Horizontal tab strip tied to a ViewPager. setViewPager builds one equal-width TextView per
 * adapter page and registers a page listener. That listener stores the page position and scroll
 * fraction in current and offset, redraws the strip and forwards each callback to the delegate.
 * onDraw reads those two fields to place the underline between the current tab and the next, and
 * it expects setViewPager to have added the tabs.
 */
package custview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per pager page, titled from getPageTitle, with an underline that follows the pager.
 * Page changes are passed on to the listener given to setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    private final int lineHeight;
    /**
     * Receives each page event after the strip has updated itself; callers set it here rather than
     * on the pager.
     */
    private ViewPager.OnPageChangeListener delegate;
    private int current;
    private float offset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Without this, onDraw is not called for this container.
        setWillNotDraw(false);
        // The underline is 2 dp high in pixels; density 3 gives 6 px.
        lineHeight = (int) (2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFFFF6600);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(final ViewPager pager) {
        // Clears earlier tabs, so a second call with another pager does not stack rows.
        tabs.removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 gives each tab an equal share of the row.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Places the underline on the pager's current page before any scroll event arrives.
        current = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left of the visible area, and offset is its 0–1
                // progress toward the next page.
                current = position;
                offset = positionOffset;
                invalidate();
                if (delegate != null) delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (delegate != null) delegate.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null) delegate.onPageScrollStateChanged(state);
            }
        });
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabs.getChildAt(current);
        float left = tab.getLeft(), right = tab.getRight();
        // Moves both edges toward the next tab. For a tab at 0–100, a next tab at 100–200 and
        // offset 0.25, the underline spans 25–125.
        if (offset > 0 && current + 1 < tabs.getChildCount()) {
            View next = tabs.getChildAt(current + 1);
            left += offset * (next.getLeft() - left);
            right += offset * (next.getRight() - right);
        }
        // Fills the bottom lineHeight pixels of the strip.
        canvas.drawRect(left, getHeight() - lineHeight, right, getHeight(), paint);
    }
}

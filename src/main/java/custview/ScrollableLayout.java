/*
 * Vertical layout whose first child can scroll off the top while the rest stays in view. onMeasure
 * stores the header height as maxY and grows the layout by that amount. onInterceptTouchEvent
 * takes vertical drags, and onTouchEvent turns them into scrollBy. scrollTo clamps the result to
 * 0..maxY and reports each change. A downward drag is taken only when the helper says the current
 * page's list is at its top.
 */
package custview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Vertical layout whose first child (the header) scrolls away above the rest (tab strip and pager).
 * The header comes back only while the current page's list is at its top.
 */
public class ScrollableLayout extends LinearLayout {
    public interface OnScrollListener {
        void onScroll(int currentY, int maxY);
    }

    private final ScrollableHelper helper = new ScrollableHelper();
    private final int touchSlop;
    private OnScrollListener onScrollListener;
    private int maxY;
    private float downY;
    private float lastY;

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollableHelper getHelper() {
        return helper;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View head = getChildAt(0);
        // Measures the header with unlimited height, so its natural height becomes maxY.
        measureChildWithMargins(head, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
        maxY = head.getMeasuredHeight();
        // Adding maxY means the children below still fill the visible area once the header has
        // scrolled away.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Takes the gesture once it passes the touch slop. Upward drags count while the
                // header is not fully hidden; downward drags count while the header is partly
                // hidden and the inner list is at its top.
                if (Math.abs(dy) > touchSlop
                        && ((dy < 0 && getScrollY() < maxY) || (dy > 0 && getScrollY() > 0 && helper.isTop()))) {
                    lastY = ev.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Moving the finger up lowers getY, so d is positive and the content scrolls up. lastY
            // moves by the same amount, so the next move uses only new distance.
            int d = (int) (lastY - ev.getY());
            scrollBy(0, d);
            lastY -= d;
        }
        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps the target: y=-5 becomes 0 and y=maxY+10 becomes maxY. An unchanged position does
        // not call the listener.
        y = Math.max(0, Math.min(y, maxY));
        if (y == getScrollY()) return;
        super.scrollTo(x, y);
        if (onScrollListener != null) onScrollListener.onScroll(y, maxY);
    }
}

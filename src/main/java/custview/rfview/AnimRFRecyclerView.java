/*
 * RecyclerView with pull-to-refresh and load-more. setAdapter wraps the caller's adapter so that
 * row 0 is a header whose height follows the finger and the last row is a footer with a progress
 * bar and text. A release past threshold starts a refresh, and a scroll that stops at the end
 * starts a load-more. The refreshing and loadingMore flags allow one load at a time; the owner
 * clears them by calling refreshComplate or loadMoreComplate when its data arrives.
 */
package custview.rfview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * RecyclerView with a pull-to-refresh header row and a load-more footer row. getAdapter()
 * returns the wrapper: [header | inner rows | footer], so inner position p is wrapper p + 1.
 */
public class AnimRFRecyclerView extends RecyclerView {
    public interface LoadDataListener {
        void onRefresh();
        void onLoadMore();
    }

    /**
     * Reserved view types for the two extra rows; inner view types pass through unchanged, so the
     * inner adapter must not use these values.
     */
    private static final int TYPE_HEADER = -100;
    private static final int TYPE_FOOTER = -101;

    private LoadDataListener listener;
    private boolean refreshEnable = true;
    private boolean refreshing;
    private boolean loadingMore;
    private long durationMillis;
    private float minAlpha;
    /**
     * -1 means no base position is stored; onTouchEvent fills it from the next event.
     */
    private float lastY = -1;
    /**
     * 60 dp in pixels. It is the pull height that triggers a refresh, the header height held
     * during a refresh, and half the largest allowed pull.
     */
    private final int threshold;
    private final LinearLayout header;
    private final LinearLayout footer;
    private final View footerContent;
    private final ProgressBar headerBar;
    private final ProgressBar footerBar;
    private final TextView headerText;
    private final TextView footerText;

    public AnimRFRecyclerView(Context context) {
        this(context, null);
    }

    public AnimRFRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        // The header starts 1 px tall, so it is practically hidden until pulled.
        header = row(context, 1);
        headerBar = new ProgressBar(context);
        headerText = new TextView(context);
        headerText.setText("下拉刷新");
        header.addView(headerBar, new LinearLayout.LayoutParams(threshold / 2, threshold / 2));
        header.addView(headerText);
        footer = row(context, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The footer keeps at least 1 px even while its content is gone.
        footer.setMinimumHeight(1);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        footerBar = new ProgressBar(context);
        footerText = new TextView(context);
        footerText.setText("加载中…");
        content.addView(footerBar, new LinearLayout.LayoutParams(threshold / 2, threshold / 2));
        content.addView(footerText);
        // Hidden until a load-more starts.
        content.setVisibility(GONE);
        footer.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, threshold));
        footerContent = content;
    }

    // Header and footer keep at least 1px so the list's top and end count as visible.
    private static LinearLayout row(Context context, int height) {
        LinearLayout l = new LinearLayout(context);
        l.setGravity(Gravity.CENTER);
        l.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return l;
    }

    public void setColor(int progressColor, int bgColor) {
        // mutate() gives each bar its own drawable state, so the tint is not shared with other
        // progress bars.
        headerBar.getIndeterminateDrawable().mutate().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        footerBar.getIndeterminateDrawable().mutate().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        headerText.setTextColor(bgColor);
        footerText.setTextColor(bgColor);
    }

    public void setHeaderImageDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void setHeaderImageMinAlpha(float minAlpha) {
        this.minAlpha = minAlpha;
    }

    public void setRefreshEnable(boolean enable) {
        refreshEnable = enable;
    }

    public void setLoadDataListener(LoadDataListener listener) {
        this.listener = listener;
    }

    public void refreshComplate() {
        refreshing = false;
        headerText.setText("下拉刷新");
        // Shrinks the header back to 1 px over durationMillis.
        animateHeader(1);
    }

    public void loadMoreComplate() {
        loadingMore = false;
        // Only hides the footer content; the footer row itself stays in the list.
        footerContent.setVisibility(GONE);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The view keeps only the wrapper, so getAdapter() returns it and not the caller's
        // adapter.
        super.setAdapter(new Wrapper(adapter));
    }

    private boolean idle() {
        // A load may start only when a listener is set and neither kind of load is running.
        return listener != null && !refreshing && !loadingMore;
    }

    private int headerHeight() {
        return header.getLayoutParams().height;
    }

    private void setHeaderHeight(int h) {
        // Clamps h to 1..2×threshold. Alpha rises linearly from minAlpha at height 0 to 1 at
        // threshold; minAlpha 0.3 at half the threshold gives 0.65.
        h = Math.max(1, Math.min(h, threshold * 2));
        header.getLayoutParams().height = h;
        header.setAlpha(minAlpha + (1 - minAlpha) * Math.min(1f, h / (float) threshold));
        header.requestLayout();
    }

    private void animateHeader(int to) {
        // Animates from the current height; with durationMillis left at 0, the change happens at
        // once.
        ValueAnimator a = ValueAnimator.ofInt(headerHeight(), to).setDuration(durationMillis);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        a.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean pull = refreshEnable && idle();
        // With no stored position, the current event supplies one, so the first move measures
        // zero.
        if (lastY == -1) lastY = e.getRawY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getRawY() - lastY;
                lastY = e.getRawY();
                // Acts only at the top of the list. While the header is open, upward moves (dy <
                // 0) shrink it again.
                if (pull && !canScrollVertically(-1) && (dy > 0 || headerHeight() > 1)) {
                    // Halving the drag makes the header grow at half the finger's speed; a 40 px
                    // drag adds 20 px.
                    setHeaderHeight(headerHeight() + (int) (dy / 2));
                    headerText.setText(headerHeight() >= threshold ? "松开刷新" : "下拉刷新");
                    // While the header is open, the event is consumed so the list does not scroll
                    // as well.
                    if (headerHeight() > 1) return true;
                }
                break;
            // Up, cancel and any other action end the gesture, and a pulled header either starts a
            // refresh or collapses.
            default:
                lastY = -1;
                if (pull && headerHeight() > 1) {
                    // Released at or past threshold: the header is held at threshold height and
                    // the listener is asked to refresh.
                    if (headerHeight() >= threshold) {
                        refreshing = true;
                        headerText.setText("正在刷新");
                        animateHeader(threshold);
                        listener.onRefresh();
                    } else {
                        animateHeader(1);
                    }
                }
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Fires when scrolling settles and the list cannot move further down, which includes a
        // list too short to scroll at all.
        if (state == SCROLL_STATE_IDLE && idle() && !canScrollVertically(1)) {
            loadingMore = true;
            footerContent.setVisibility(VISIBLE);
            // Scrolls to the footer row so the newly shown progress bar is in view.
            scrollToPosition(getAdapter().getItemCount() - 1);
            listener.onLoadMore();
        }
    }

    private class Wrapper extends Adapter<ViewHolder> {
        private final Adapter inner;

        Wrapper(Adapter inner) {
            this.inner = inner;
        }

        @Override
        public int getItemCount() {
            // Two extra rows: the header at 0 and the footer at the end.
            return inner.getItemCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return TYPE_HEADER;
            if (position == getItemCount() - 1) return TYPE_FOOTER;
            // Inner rows shift by one; wrapper position 3 is inner position 2.
            return inner.getItemViewType(position - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder of these types wraps the same header or footer view; the empty
            // anonymous subclass exists because ViewHolder is abstract.
            if (viewType == TYPE_HEADER) return new ViewHolder(header) {};
            if (viewType == TYPE_FOOTER) return new ViewHolder(footer) {};
            return inner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The header and footer are built once and need no binding.
            if (position == 0 || position == getItemCount() - 1) return;
            inner.onBindViewHolder(holder, position - 1);
        }
    }
}

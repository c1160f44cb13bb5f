/*
 * Image view that draws a red count badge at its top-right corner. setNum stores the count and
 * redraws. onDraw places a circle of badgeRadius at the corner. The static helpers are also used
 * by TipRadioButton to draw the same badge.
 */
package custview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Icon with an unread-count badge at its top-right, drawn while the count is above 0.
 */
public class TipImageView extends ImageView {
    private int num;

    public TipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNum(int num) {
        this.num = num;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = badgeRadius(this);
        drawBadge(canvas, num, getWidth() - r, r, r);
    }

    static float badgeRadius(android.view.View view) {
        // 8 dp in pixels; density 2 gives 16.
        return 8 * view.getResources().getDisplayMetrics().density;
    }

    /** Red circle with the count (99+ above 99) centred at (cx, cy); nothing for 0. */
    static void drawBadge(Canvas canvas, int num, float cx, float cy, float r) {
        if (num <= 0) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        // Uses smaller text for "99+" so three characters fit inside the circle.
        paint.setTextSize(r * (num > 99 ? 0.9f : 1.2f));
        paint.setTextAlign(Paint.Align.CENTER);
        // Subtracting half of ascent plus descent shifts the baseline so the text is vertically
        // centred on cy.
        canvas.drawText(num > 99 ? "99+" : String.valueOf(num), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
    }
}

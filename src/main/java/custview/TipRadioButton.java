package custview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * RadioButton (tab with a top icon) with a number badge beside the icon, drawn while the count is above 0.
 */
public class TipRadioButton extends RadioButton {
    private int mMessageNumber;

    public TipRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmMessageNumber(int number) {
        mMessageNumber = number;
        invalidate();
    }

    public int getMessageNumber() {
        return mMessageNumber;
    }

    /** Makes room above the icon for the badge. */
    public void autoPadding() {
        int r = (int) TipImageView.badgeRadius(this);
        if (getPaddingTop() < r) setPadding(getPaddingLeft(), r, getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = TipImageView.badgeRadius(this);
        Drawable top = getCompoundDrawables()[1];
        float cx = top == null ? getWidth() - r : (getWidth() + top.getBounds().width()) / 2f;
        TipImageView.drawBadge(canvas, mMessageNumber, Math.min(cx, getWidth() - r), r, r);
    }
}

package util;

import android.content.Context;

public class DensityUtil {
    /** dp to px. Negative values are layout constants (callers pass -2 for WRAP_CONTENT) and stay. */
    public static int dip2Px(Context ctx, float dp) {
        if (dp < 0) return (int) dp;
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Screen width in px. */
    public static int get_with_px(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }
}

/*
 * Loads images for Html text without blocking: getDrawable returns a placeholder at once and
 * starts a thread that downloads and decodes the image. The decoded bitmap is handed to the main
 * thread, which puts it inside the placeholder and sizes it to the screen width. The placeholder
 * reports its bounds as its intrinsic size, so a later resize is seen by whatever lays it out.
 */
package editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Hands back an empty full-width drawable at once and fills it when the image has been fetched,
 * scaled to the screen width. The ImageView holding it is then refreshed.
 */
public class UrlImageGetter implements Html.ImageGetter {
    private Context ctx;

    public UrlImageGetter(TextView tv, Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final UrlDrawable drawable = new UrlDrawable();
        // The placeholder is screen-wide but 0 pixels high, so it takes no vertical space until
        // the image arrives.
        drawable.setBounds(0, 0, ctx.getResources().getDisplayMetrics().widthPixels, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every call opens a new connection and thread; nothing is cached, so the same
                    // source is fetched again each time.
                    InputStream in = new URL(source).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // If the stream cannot be decoded, the placeholder stays empty at height 0.
                    if (bitmap == null) return;
                    // show changes drawables and views, so it is posted to the main looper rather
                    // than run on the download thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            show(drawable, bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return drawable;
    }

    private void show(UrlDrawable drawable, Bitmap bitmap) {
        int width = ctx.getResources().getDisplayMetrics().widthPixels;
        // The height keeps the bitmap's aspect ratio. For example, a width of 1080 and a 500x250
        // bitmap give 1080*250/500 = 540. The integer division truncates.
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        drawable.drawable = new BitmapDrawable(ctx.getResources(), bitmap);
        drawable.drawable.setBounds(0, 0, width, height);
        drawable.setBounds(0, 0, width, height);
        if (drawable.getCallback() instanceof ImageView) {
            // Setting it again makes the ImageView take the new size.
            ImageView iv = (ImageView) drawable.getCallback();
            iv.setImageDrawable(null);
            iv.setImageDrawable(drawable);
        }
    }

    /**
     * A wrapper that draws nothing until drawable is set, then delegates drawing to it; the
     * intrinsic sizes follow the bounds that show assigns.
     */
    private static class UrlDrawable extends BitmapDrawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) drawable.draw(canvas);
        }

        @Override
        public int getIntrinsicWidth() {
            return getBounds().width();
        }

        @Override
        public int getIntrinsicHeight() {
            return getBounds().height();
        }
    }
}

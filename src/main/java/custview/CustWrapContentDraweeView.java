/*
 * Fresco image view that resizes itself to its picture once the picture loads. setImageURI builds
 * a controller that carries the shared listener. When the final image arrives, the listener sets
 * the view's aspect ratio to width over height, so a view with one fixed side sizes the other.
 */
package custview;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * SimpleDraweeView whose wrap_content side follows the loaded picture's width/height ratio.
 */
public class CustWrapContentDraweeView extends SimpleDraweeView {
    private final BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            // Skips a zero height, which would make the ratio infinite; an 800x400 image gives a
            // ratio of 2.0.
            if (imageInfo != null && imageInfo.getHeight() > 0) {
                setAspectRatio(imageInfo.getWidth() / (float) imageInfo.getHeight());
            }
        }
    };

    public CustWrapContentDraweeView(Context context) {
        super(context);
    }

    public CustWrapContentDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri, Object callerContext) {
        // Passing the current controller lets Fresco reuse it instead of building a new one for
        // each URI.
        setController(Fresco.newDraweeControllerBuilder()
                .setCallerContext(callerContext)
                .setUri(uri)
                .setOldController(getController())
                .setControllerListener(listener)
                .build());
    }
}

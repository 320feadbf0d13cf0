/*
 * A stateless singleton over Glide. Every URL method ends in a Glide request bound to the
 * ImageView, and the overloads that take an int default all go through displayImage. Showing a
 * resource first clears any Glide request on the view.
 */
package android.utils.imagecache;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads pictures into ImageViews through Glide. A resource id of 0 means no placeholder.
 */
public final class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void clearImage(ImageView view) {
        // Clearing cancels a pending load, so it can't fill the view later. The drawable is then
        // blanked.
        Glide.with(view).clear(view);
        view.setImageDrawable(null);
    }

    public void displayImage(String url, ImageView view, int defaultRes) {
        RequestOptions options = new RequestOptions();
        // A default of 0 leaves the options empty. Any other id serves as both the placeholder and
        // the image shown on error.
        if (defaultRes != 0) {
            options = options.placeholder(defaultRes).error(defaultRes);
        }
        loadImage(url, view, options);
    }

    public void displayResource(int resId, ImageView view) {
        loadResource(view, resId);
    }

    public void loadImage(String url, ImageView view, RequestOptions options) {
        Glide.with(view).load(url).apply(options).into(view);
    }

    public void loadImageWithDefault(String url, ImageView view, int defaultRes) {
        displayImage(url, view, defaultRes);
    }

    public void loadResource(ImageView view, int resId) {
        // Without this clear, a URL load still running for this view could replace the resource
        // when it finishes.
        Glide.with(view).clear(view);
        view.setImageResource(resId);
    }

    // ---- the device screens' forms ----

    /** The shape pictures are cut to: a circle. */
    public Transformation<Bitmap> getTransformation() {
        return new CircleCrop();
    }

    /** The picture as a Bitmap, with a listener told whether it loaded. */
    public void loadImage(String url, ImageView view, RequestOptions options, RequestListener<Bitmap> listener) {
        // asBitmap makes Glide decode to a Bitmap, so the listener's callbacks receive the Bitmap
        // or the load failure.
        Glide.with(view).asBitmap().load(url).apply(options).listener(listener).into(view);
    }

    public void loadImage(String url, ImageView view, int defaultRes) {
        displayImage(url, view, defaultRes);
    }
}

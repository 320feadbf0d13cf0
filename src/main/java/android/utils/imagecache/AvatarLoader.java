/*
 * A stateless singleton that hands a URL to Glide. It shows the placeholder resource while loading
 * and the error resource if the load fails.
 */
package android.utils.imagecache;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads a device's picture into an ImageView through Glide.
 */
public final class AvatarLoader {

    private static final AvatarLoader INSTANCE = new AvatarLoader();

    private AvatarLoader() {
    }

    public static AvatarLoader getInstance() {
        return INSTANCE;
    }

    public void loadImage(Context context, String url, ImageView view, int placeholder, int error) {
        // Glide.with(context) ties the request to that context's lifecycle.
        Glide.with(context).load(url).apply(new RequestOptions().placeholder(placeholder).error(error)).into(view);
    }
}

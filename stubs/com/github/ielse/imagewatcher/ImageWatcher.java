// Replacement of ImageWatcher (com.github.ielse.imagewatcher, not served): the full-screen image
// view of ImageWatcherHelper, with the Loader type an image loader implements and the callback
// the loader answers through.
package com.github.ielse.imagewatcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public class ImageWatcher extends ImageView {

    /** Loads the image at uri and reports it (or the failure) to lc, on the main thread. */
    public interface Loader {
        void load(Context context, Uri uri, LoadCallback lc);
    }

    public interface LoadCallback {
        void onResourceReady(Drawable resource);

        void onLoadStarted(Drawable placeholder);

        void onLoadFailed(Drawable errorDrawable);
    }

    private final int errorRes;

    ImageWatcher(Context context, int errorRes) {
        super(context);
        this.errorRes = errorRes;
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Shows what the loader reports: the image, its placeholder, or the error image. */
    LoadCallback callback() {
        return new LoadCallback() {
            @Override
            public void onResourceReady(Drawable resource) {
                setImageDrawable(resource);
            }

            @Override
            public void onLoadStarted(Drawable placeholder) {
                setImageDrawable(placeholder);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (errorDrawable != null || errorRes == 0) {
                    setImageDrawable(errorDrawable);
                } else {
                    setImageResource(errorRes);
                }
            }
        };
    }
}

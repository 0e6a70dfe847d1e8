package com.melsavio.grow.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.github.ielse.imagewatcher.ImageWatcher;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * ImageWatcher's loader on Picasso: the big image of the viewer is fetched and handed back through
 * the LoadCallback.
 */
public class PicassoLoader implements ImageWatcher.Loader {
    /** Picasso keeps targets only weakly, so each one is held here until its load ends. */
    private final Set<Target> targets = new HashSet<>();

    @Override
    public void load(Context context, Uri uri, ImageWatcher.LoadCallback lc) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                targets.remove(this);
                lc.onResourceReady(new BitmapDrawable(context.getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                targets.remove(this);
                lc.onLoadFailed(errorDrawable);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                lc.onLoadStarted(placeHolderDrawable);
            }
        };
        targets.add(target);
        Picasso.get().load(uri).into(target);
    }
}

// Replacement of ImageWatcher's ImageWatcherHelper (com.github.ielse.imagewatcher, not served):
// shows the tapped image of a group large, full screen, loaded through the given Loader; the
// other images of the group are a swipe away and a tap closes the viewer.
package com.github.ielse.imagewatcher;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class ImageWatcherHelper {
    private final Activity activity;
    private final ImageWatcher.Loader loader;
    private int errorRes;

    private ImageWatcherHelper(Activity activity, ImageWatcher.Loader loader) {
        this.activity = activity;
        this.loader = loader;
    }

    public static ImageWatcherHelper with(Activity activity, ImageWatcher.Loader loader) {
        return new ImageWatcherHelper(activity, loader);
    }

    public ImageWatcherHelper setErrorImageRes(int resId) {
        errorRes = resId;
        return this;
    }

    /** imageGroup maps each url's position to the view that shows it small; clicked is one of them. */
    public void showString(ImageView clicked, SparseArray<ImageView> imageGroup, final List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        int index = imageGroup == null ? -1 : imageGroup.indexOfValue(clicked);
        int start = index < 0 ? 0 : Math.min(imageGroup.keyAt(index), urls.size() - 1);
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageWatcher watcher = new ImageWatcher(activity, errorRes);
                watcher.setOnClickListener(v -> dialog.dismiss());
                container.addView(watcher, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                loader.load(activity, Uri.parse(urls.get(position)), watcher.callback());
                return watcher;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(start);
        dialog.setContentView(pager);
        dialog.show();
    }
}

/*
 * Turns a list of picture URIs into grid cells: getCount reports how many there are, and getView
 * builds a new center-cropped ImageView for a position and lets Picasso load into it, showing the
 * error picture when loading fails.
 */
package com.melsavio.grow.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.melsavio.grow.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Feeds a NineGridView: one ImageView per picture URL (or file: URI), loaded with Picasso.
 */
public class NineImageAdapter {
    private final Context mContext;
    private final List<String> mUrls;

    public NineImageAdapter(Context context, List<String> urls) {
        mContext = context;
        mUrls = urls;
    }

    public int getCount() {
        return mUrls == null ? 0 : mUrls.size();
    }

    public ImageView getView(int position) {
        ImageView iv = new ImageView(mContext);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The grey background shows while the picture is still loading.
        iv.setBackgroundColor(0xFFE0E0E0);
        Picasso.get().load(mUrls.get(position)).error(R.mipmap.error_picture).fit().centerCrop().into(iv);
        return iv;
    }
}

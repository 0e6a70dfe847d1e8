/*
 * showSplashView builds the view, lays it over the window's decor view and starts a one-second
 * tick. The tick counts mSeconds down on the skip label, and dismiss removes the view and notifies
 * the listener once. updateSplashData runs on its own: it downloads through OkHttp into a temp
 * file and renames it onto the image path, the same path the constructor reads. So a new image
 * only shows on a later start.
 */
package com.melsavio.grow.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.R;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.util.UIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Full-screen splash laid over the activity's window for a few seconds. It shows the image last
 * downloaded by updateSplashData (files/splash.jpg, which MainActivity also blurs for its
 * background), or the default drawable when there is none yet.
 */
public class SplashView extends FrameLayout {
    /**
     * The single file name that both the splash reader and the downloader resolve through
     * getImgPath.
     */
    private static final String IMG_NAME = "splash.jpg";

    public interface OnSplashViewActionListener {
        void onSplashViewDismiss();
    }

    private final TextView mSkip;
    private int mSeconds;
    private OnSplashViewActionListener mListener;

    /**
     * First posted one second after showing. With seconds = 3 the label reads 3, then 2 at 1 s, 1
     * at 2 s, and at 3 s mSeconds hits 0 and the splash is dismissed.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (--mSeconds <= 0) {
                dismiss();
            } else {
                mSkip.setText(getContext().getString(R.string.splash_skip, mSeconds));
                postDelayed(this, 1000);
            }
        }
    };

    /**
     * Built only by showSplashView, which clamps seconds and sets the listener.
     */
    private SplashView(Activity activity, int seconds, int defaultDrawableRes) {
        super(activity);
        mSeconds = seconds;
        setClickable(true); // the splash takes the touches meant for the screen below it
        setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String path = getImgPath(activity);
        if (isFileExist(path)) {
            // If the file cannot be decoded, decodeFile returns null and the white background
            // shows through.
            image.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            image.setImageResource(defaultDrawableRes);
        }
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Every padding and margin below is a multiple of this 8dp unit.
        int pad = UIUtil.dp2px(8);
        mSkip = new TextView(activity);
        mSkip.setTextColor(Color.WHITE);
        mSkip.setBackgroundColor(0x80000000);
        mSkip.setPadding(pad * 2, pad, pad * 2, pad);
        // Shows the full count at first; mTick rewrites it each second.
        mSkip.setText(activity.getString(R.string.splash_skip, mSeconds));
        mSkip.setOnClickListener(v -> dismiss());
        LayoutParams skipParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        skipParams.setMargins(pad * 2, pad * 4, pad * 2, pad * 2);
        addView(mSkip, skipParams);

        // The number of people who checked in on the first target, stored with today's image.
        int people = SPUtils.getInstance().getInt("splash_target_people_num", 0);
        // The default of 0 keeps this label off until a positive count has been stored.
        if (people > 0) {
            TextView tvPeople = new TextView(activity);
            tvPeople.setTextColor(Color.WHITE);
            tvPeople.setBackgroundColor(0x80000000);
            tvPeople.setPadding(pad * 2, pad, pad * 2, pad);
            tvPeople.setText(activity.getString(R.string.splash_people_num, people));
            LayoutParams peopleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            peopleParams.bottomMargin = pad * 6;
            addView(tvPeople, peopleParams);
        }
    }

    /**
     * Lays the splash over the whole window for the given seconds; the skip button ends it early.
     * The listener may be null.
     */
    public static void showSplashView(Activity activity, int seconds, int defaultDrawableRes, OnSplashViewActionListener listener) {
        if (activity == null) return;
        // Clamping to 1 means seconds of 0 or less still gives one tick: 1 becomes 0 on the first
        // run, so the splash goes after one second.
        SplashView splash = new SplashView(activity, Math.max(seconds, 1), defaultDrawableRes);
        splash.mListener = listener;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Added to the decor view rather than the content view, so it covers the whole window.
        decor.addView(splash, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        splash.postDelayed(splash.mTick, 1000);
    }

    /**
     * Downloads the image into files/splash.jpg in the background, for the next start. A partial
     * download never replaces the saved image. actionUrl is not used: the app passes null.
     */
    public static void updateSplashData(Activity activity, String imgUrl, String actionUrl) {
        if (activity == null || TextUtils.isEmpty(imgUrl)) return;
        final File target = new File(getImgPath(activity));
        // The download lands beside the target file, so a half-written file never takes the real
        // name.
        final File tmp = new File(target.getPath() + ".tmp");
        Request request;
        try {
            // OkHttp's builder throws IllegalArgumentException for a URL it cannot parse; that
            // case ends quietly with no download.
            request = new Request.Builder().url(imgUrl).build();
        } catch (IllegalArgumentException e) {
            return;
        }
        // The callbacks run on an OkHttp worker thread, not the main thread, which is why they
        // only touch files.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            // A failed request leaves the saved image as it was.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful() || response.body() == null) return;
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        // The whole body is read into memory, then written in one go.
                        out.write(response.body().bytes());
                    }
                    // If the rename fails, the temp file is removed and whatever splash.jpg held
                    // stays.
                    if (!tmp.renameTo(target)) {
                        tmp.delete();
                    }
                } finally {
                    // Closing in finally frees the connection even after the early return or a
                    // failed write.
                    response.close();
                }
            }
        });
    }

    public static boolean isFileExist(String path) {
        // Missing paths and directories both count as absent.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    private static String getImgPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/" + IMG_NAME;
    }

    private void dismiss() {
        // Cancelling first stops a pending tick from firing after a skip tap. The parent check
        // makes a second call a no-op, so the listener hears about it only once.
        removeCallbacks(mTick);
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        if (mListener != null) {
            mListener.onSplashViewDismiss();
        }
    }
}

/*
 * Screen and view helpers: display sizes and unit conversions read from the application's
 * resources, channel-dependent visibility, a grid item height, a tint color from a percentage, a
 * shake animation and a text line-count check. getItemHeight combines height, px and dp2px with
 * getRow, and calculateShowCheckAllText measures text with width and dp2px.
 */
package com.melsavio.grow.util;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.melsavio.grow.App;
import com.melsavio.grow.R;
import com.orhanobut.logger.Logger;

public class UIUtil {
    /** Lines of a growth record's text shown before it is expanded. */
    public static final int MAX_LINE = 4;

    /**
     * hideView shows the view (VISIBLE) unless ChannelUtil.isGoogle() is true, and showView does
     * the reverse, so on any channel exactly one of the two leaves a view visible.
     */
    public static void hideView(View view) {
        view.setVisibility(ChannelUtil.isGoogle() ? View.GONE :View.VISIBLE);
    }

    public static void showView(View view) {
        view.setVisibility(ChannelUtil.isGoogle() ? View.VISIBLE :View.GONE);
    }
    /**
     * Fixed grid counts; getItemHeight divides the usable height by getRow.
     */
    public static int getRow() {
        return 5;
    }

    public static int getColumn() {
        return 4;
    }

    /**
     * Get item height
     */
    public static int getItemHeight() {
        // Take height 1920 px, status bar 72, hot seat 240 and density 3, so 24dp is 72. Then 1920
        // - 72 - 240 - 72 = 1536, and 1536 / 5 = 307, with integer division dropping the
        // remainder.
        int height = height() - px(R.dimen.status_bar)
                - px(R.dimen.hot_seat) - dp2px(24);
        return height / getRow();
    }

    /**
     * getRealSize gives the full display size, including areas such as a navigation bar that the
     * DisplayMetrics values in width() and height() may leave out.
     */
    public static int H() {
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(outSize);
        return outSize.y;
    }

    public static int W() {
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(outSize);
        Logger.e("real- " + String.valueOf(outSize.x));
        return outSize.x;
    }

    public static int width() {
        return App.get().getResources().getDisplayMetrics().widthPixels;
    }

    public static int height() {
        return App.get().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Adding 0.5 rounds to the nearest pixel for positive values. For example, 10dp at density
     * 2.75 is 27.5, which becomes 28.
     */
    public static int dp2px(float dpValue) {
        final float scale = App.get().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px(int id) {
        return App.get().getResources().getDimensionPixelSize(id);
    }

    private static WindowManager getWindowManager() {
        return (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public static void hideKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The percent is clamped to 10..80, and each channel then moves linearly by percent/80. At 20
     * the ratio is 0.25, giving argb(45, 152, 137, 45); at 80 the result is argb(180, 10, 10, 0).
     */
    public static int getColor(int blueFilterPercent){
        if(blueFilterPercent < 10) {
            blueFilterPercent = 10;
        }else if(blueFilterPercent > 80) {
            blueFilterPercent = 80;
        }

        int la = (int) ( (blueFilterPercent/80.0f) * (200-20));
        int lr = (int) ( 200-(blueFilterPercent/80.0f) * (200-10));
        int lg = (int) ( 180-(blueFilterPercent/80.0f) * (180-10));
        int lb = (int) ( 60-(blueFilterPercent/80.0f) * (60-0));
        return Color.argb(la,lr,lg,lb);
    }

    public static int getBlurRay(){
        return getColor(20);
    }

    public static ObjectAnimator shakeAnimation(View view) {
        return shakeAnimation(view, 2f);
    }


    /**
     * Over 1000 ms the view grows to 1.5 times its width and 1.4 times its height at the midpoint.
     * Meanwhile it rocks between -3 and +3 times shakeFactor degrees (±6 with the default 2) and
     * ends at scale 1 and rotation 0. The animator is returned unstarted, so the caller must call
     * start().
     */
    public static ObjectAnimator shakeAnimation(View view, float shakeFactor) {
        Keyframe kf0 = Keyframe.ofFloat(0f, 1f);
        Keyframe kf1 = Keyframe.ofFloat(.1f, 0.9f);
        Keyframe kf2 = Keyframe.ofFloat(.2f, 0.9f);
        Keyframe kf3 = Keyframe.ofFloat(.3f, 1.2f);
        Keyframe kf4 = Keyframe.ofFloat(.4f, 1.3f);
        Keyframe kf5 = Keyframe.ofFloat(.5f, 1.4f);
        Keyframe kf6 = Keyframe.ofFloat(.6f, 1.5f);
        Keyframe kf7 = Keyframe.ofFloat(.7f, 1.4f);
        Keyframe kf8 = Keyframe.ofFloat(.8f, 1.3f);
        Keyframe kf9 = Keyframe.ofFloat(.9f, 1.2f);
        Keyframe kf10 = Keyframe.ofFloat(1f, 1.0f);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X, kf0, kf1, kf2, kf3, kf4, kf5, kf6, kf7, kf8, kf9, kf10);

        Keyframe kf0d = Keyframe.ofFloat(0f, 1f);
        Keyframe kf1d = Keyframe.ofFloat(.1f, 0.9f);
        Keyframe kf2d = Keyframe.ofFloat(.2f, 1f);
        Keyframe kf3d = Keyframe.ofFloat(.3f, 1.1f);
        Keyframe kf4d = Keyframe.ofFloat(.4f, 1.2f);
        Keyframe kf5d = Keyframe.ofFloat(.5f, 1.3f);
        Keyframe kf6d = Keyframe.ofFloat(.6f, 1.4f);
        Keyframe kf7d = Keyframe.ofFloat(.7f, 1.3f);
        Keyframe kf8d = Keyframe.ofFloat(.8f, 1.2f);
        Keyframe kf9d = Keyframe.ofFloat(.9f, 1.1f);
        Keyframe kf10d = Keyframe.ofFloat(1f, 1.0f);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, kf0d, kf1d, kf2d, kf3d, kf4d, kf5d, kf6d, kf7d, kf8d, kf9d, kf10d);

        Keyframe kf0r = Keyframe.ofFloat(0f, 0f);
        Keyframe kf1r = Keyframe.ofFloat(.1f, -3f * shakeFactor);
        Keyframe kf2r = Keyframe.ofFloat(.2f, -3f * shakeFactor);
        Keyframe kf3r = Keyframe.ofFloat(.3f, 3f * shakeFactor);
        Keyframe kf4r = Keyframe.ofFloat(.4f, -3f * shakeFactor);
        Keyframe kf5r = Keyframe.ofFloat(.5f, 3f * shakeFactor);
        Keyframe kf6r = Keyframe.ofFloat(.6f, -3f * shakeFactor);
        Keyframe kf7r = Keyframe.ofFloat(.7f, 3f * shakeFactor);
        Keyframe kf8r = Keyframe.ofFloat(.8f, -3f * shakeFactor);
        Keyframe kf9r = Keyframe.ofFloat(.9f, 3f * shakeFactor);
        Keyframe kf10r = Keyframe.ofFloat(1f, 0f);
        PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofKeyframe(View.ROTATION, kf0r, kf1r, kf2r, kf3r, kf4r, kf5r, kf6r, kf7r, kf8r, kf9r, kf10r);

        return ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX, pvhScaleY, pvhRotate).setDuration(1000);
    }

    /**
     * Whether a growth record's text takes more than MAX_LINE lines in its item (14sp text across
     * the screen less 80dp of margins), so it needs the expand toggle.
     */
    public static boolean calculateShowCheckAllText(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // scaledDensity follows the user's font-size setting, matching 14sp text.
        paint.setTextSize(App.get().getResources().getDisplayMetrics().scaledDensity * 14);
        // Keeps the width at least 1 pixel when the screen is narrower than the 80dp of margins.
        int width = Math.max(1, width() - dp2px(80));
        StaticLayout layout = new StaticLayout(content, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        // Five or more lines gives true; exactly MAX_LINE lines gives false.
        return layout.getLineCount() > MAX_LINE;
    }
}

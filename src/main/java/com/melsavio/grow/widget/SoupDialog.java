/*
 * A centered dialog that shows a daily image and plays a short sound each time it is shown. The
 * constructor reuses the image URL stored for today unless there is none or App.userTypeChanged is
 * set. In that case it clears the flag, requests a new image for the user type and schedules a
 * bundled fallback image after three seconds. A successful reply loads the image, cancels the
 * fallback and stores the URL with today's day key. Detaching from the window cancels any pending
 * fallback.
 */
package com.melsavio.grow.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.App;
import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.SoupHttpBean;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.SPUtils;
import com.squareup.picasso.Picasso;

public class SoupDialog extends Dialog{

    TextView close;
    ImageView soup_img;
    private SoundPool soundPool;
    int voiceId;

    public SoupDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_soup);
        close = findViewById(R.id.tv_close);
        soup_img = findViewById(R.id.soup_img);

        soup_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        initSoundPool(context);

        // Both the cache key and today's value come from CubeUtil.getMonthDay, so a stored
        // "soup_request" from another day, or none (empty default), triggers a new request.
        if (CubeUtil.getMonthDay().equals(SPUtils.getInstance().getString("soup_request", "")) && !App.userTypeChanged) {
            String url = SPUtils.getInstance().getString("soup_url", "");
            Picasso.get().load(url).error(R.drawable.soup).into(soup_img);
        } else {
            App.userTypeChanged = false;
            // Type 0 when "app_user" is true (also the default when unset), otherwise 1.
            int type = SPUtils.getInstance().getBoolean("app_user", true) ? 0 : 1;
            // If the image view still has no drawable after 3000 ms, setDefSoup shows the bundled
            // image.
            soup_img.postDelayed(setDefSoup, 3000);
            HttpService.getInstance().startRequest(RequestUtil.getSoup(type), new HttpService.CZCallBack<SoupHttpBean>() {
                @Override
                public void onSuccess(SoupHttpBean ret) {
                    Picasso.get().load(ret.img_url).error(R.drawable.soup).into(soup_img);
                    soup_img.removeCallbacks(setDefSoup);
                    // Saving the URL and day lets later dialogs on the same day skip the request.
                    SPUtils.getInstance().put("soup_url", ret.img_url);
                    SPUtils.getInstance().put("soup_request", CubeUtil.getMonthDay());
                }

                // A failed request stores nothing, so the next dialog retries, and this one relies
                // on the delayed fallback image.
                @Override
                public void onFail(String msg) {

                }
            });
        }
    }


    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        Point p = new Point();
        d.getSize(p);
        // Both sides are 85% of the display, e.g. 1080 x 1920 gives 918 x 1632.
        params.height = (int) (p.y * 0.85); // 高度设置为屏幕的0.85
        params.width = (int) (p.x * 0.85);
        window.setAttributes(params);
        getWindow().setBackgroundDrawable(null);
        // play() starts an already loaded sample, else the load-complete callback starts it.
        play();
    }

    @Override
    public void onDetachedFromWindow() {
        soup_img.removeCallbacks(setDefSoup);
        super.onDetachedFromWindow();
    }

    public static SoupDialog create(Context context) {
        return new SoupDialog(context);
    }

    void initSoundPool(Context context) {
        SoundPool.Builder builder = new SoundPool.Builder();
        //传入音频数量
        builder.setMaxStreams(1);
        //AudioAttributes是一个封装音频各种属性的方法
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        //设置音频流的合适的属性
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        //加载一个AudioAttributes
        builder.setAudioAttributes(attrBuilder.build());
        soundPool = builder.build();

        // Loading is asynchronous; the returned sample id is what play and the load-complete
        // callback use.
        voiceId = soundPool.load(context, R.raw.card_day_ok, 1);
    }

    void play() {
        // Full left and right volume, priority 1, no loop (0) and normal rate (1).
        soundPool.play(voiceId, 1, 1, 1, 0, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // A status of 0 means the sample loaded successfully; other statuses play nothing.
                if (status == 0) {
                    soundPool.play(voiceId, 1, 1, 1, 0, 1);
                }
            }
        });

    }

    /**
     * Fallback run from postDelayed; it leaves any image already set by Picasso in place.
     */
    private Runnable setDefSoup = new Runnable() {
        @Override
        public void run() {
            // Only an empty view gets the bundled image, so a URL load that finished first is not
            // replaced.
            if (soup_img.getDrawable() == null) {
                soup_img.setImageResource(R.drawable.soup);
            }
        }
    };
}

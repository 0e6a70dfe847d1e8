/*
 * Starts a local server on a free port from the stubs data file, points the app at it, shows
 * MainActivity under Robolectric and prints every visible, non-empty text of its window.
 */
package com.melsavio.grow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavio.grow.util.CZSDKConfig;
import com.melsavio.server.StandInServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The program's start (README): the stand-in server on this machine, then App and the launcher
 * activity under Robolectric, then the texts the screen shows. Run on its own, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port; getPort returns the one actually bound.
        StandInServer server = new StandInServer(0, "stubs/com/melsavio/server/data.json");
        server.start();
        // grow.host is set before the config and the activity start; the tests' picture helper
        // reads the same property.
        System.setProperty("grow.host", "http://127.0.0.1:" + server.getPort());
        CZSDKConfig.initConfig(App.get());
        // Picasso takes its context from this provider, which Robolectric does not create by
        // itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 30 rounds of 200 ms looper time plus 100 ms real sleep give the network answers about 3
        // s to reach the screen.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        StringBuilder out = new StringBuilder("\n=== " + activity.getClass().getSimpleName() + " shows ===\n");
        texts(activity.getWindow().getDecorView(), out);
        System.out.println(out);
        server.stop();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so the walk stops there. Texts are appended
        // depth-first in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

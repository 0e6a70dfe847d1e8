package com.melsavio.grow;

import com.melsavio.grow.util.CZSDKConfig;
import com.melsavio.server.StandInServer;

import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs the stand-in server on a free loopback port and points the app at it. Also creates the
 * manifest's Picasso provider, as Android does at start and Robolectric does not.
 */
public class ServerRule extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Exception {
        server = new StandInServer(0, "stubs/com/melsavio/server/data.json");
        server.start();
        System.setProperty("grow.host", "http://127.0.0.1:" + server.getPort());
        CZSDKConfig.initConfig(App.get());
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("grow.host");
    }

    /** Idles the main looper until the condition holds, for up to 10 s (answers come on other threads). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

package com.melsavio.grow;

import com.melsavio.grow.util.CZSDKConfig;
import com.melsavio.server.StandInServer;

import org.junit.rules.ExternalResource;

/** Runs the stand-in server on a free loopback port and points the app at it. */
public class ServerRule extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Exception {
        server = new StandInServer(0, "stubs/com/melsavio/server/data.json");
        server.start();
        System.setProperty("grow.host", "http://127.0.0.1:" + server.getPort());
        CZSDKConfig.initConfig(App.get());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("grow.host");
    }
}

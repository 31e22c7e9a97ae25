/*
 * Builds one OkHttpClient per FinAppConfig through the library's builder extensions and sends
 * requests through it.
 */
package com.syvonix.lib.applet.utils;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.modules.ext.OkHttpKtKt;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One running applet's HTTP client, on the library's shared connection pool, logging in debug
 * mode.
 */
public class OkHttpUtil {

    private final OkHttpClient client;

    public OkHttpUtil(FinAppConfig config) {
        OkHttpClient.Builder builder = OkHttpKtKt.withDefaultConfig(new OkHttpClient.Builder());
        // The debug flag is read only here, so changing the config later does not affect this
        // client.
        client = OkHttpKtKt.withDebugMode(builder, config.isDebugMode()).build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * enqueue returns at once, and OkHttp calls the callback on one of its background threads, not
     * the main thread.
     */
    public void enqueue(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }
}

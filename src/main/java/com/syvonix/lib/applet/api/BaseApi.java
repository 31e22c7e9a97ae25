/*
 * Holds the context a module was built with, which ApisManager passes as its activity, and a
 * main-thread Handler shared by all modules. The lifecycle hooks are empty by default, so a module
 * overrides only the ones it needs.
 */
package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * A native module that answers the applet's API calls by event name; {@link ApisManager} routes
 * to it each event that {@link #apis()} lists and tells it of the activity's lifecycle.
 */
public abstract class BaseApi {

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread. Modules use it to
     * answer from background threads and to run timers.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The event names this module answers. */
    public abstract String[] apis();

    public abstract void invoke(String event, JSONObject param, ICallback callback);

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }
}

/*
 * Static slots for the applet process: the callbacks and the activity stay null until the host
 * assigns them, and the API manager is fixed when the class loads.
 */
package com.syvonix.lib.applet.client;

import android.app.Activity;

/**
 * The host's hooks into a running applet: its loading and open callbacks, and the applet's
 * activity and manager.
 */
public final class FinAppProcessClient {

    /**
     * Lets the host keep its own content on the loading page.
     */
    public interface AppletLoadingCallback {
        boolean shouldShowCustomContent(FinAppInfo finAppInfo);
    }

    /**
     * Told when an applet has opened from a cold start.
     */
    public interface AppletOpenCallback {
        void onAppletOpen(Activity activity, String appId, FinAppInfo finAppInfo);
    }

    public static AppletLoadingCallback appletLoadingCallback;

    public static AppletOpenCallback appletOpenCallback;

    public static Activity appletProcessActivity;

    /**
     * Holds whatever FinAppClient.appletApiManager referred to when this class was initialized, so
     * a later reassignment of that field is not seen here.
     */
    public static final AppletApiManager appletProcessApiManager = FinAppClient.appletApiManager;

    private FinAppProcessClient() {
    }
}

/*
 * Gives a module the calling applet's id. ApisManager calls the four-argument invoke, which by
 * default drops the id and calls the three-argument one, empty here. A subclass therefore
 * overrides one of them to answer.
 */
package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * A module that is also told which applet made the call.
 */
public abstract class AppletApi extends BaseApi {

    public AppletApi(Context context) {
        super(context);
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
    }

    public void invoke(String appId, String event, JSONObject param, ICallback callback) {
        invoke(event, param, callback);
    }
}

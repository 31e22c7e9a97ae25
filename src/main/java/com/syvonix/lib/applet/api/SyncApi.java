/*
 * ApisManager.invokeSync returns this text to its caller unchanged, and answers not supported for
 * modules that are not a SyncApi.
 */
package com.syvonix.lib.applet.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * A module that also answers some events at once: the sync call returns the JSON answer as text.
 */
public abstract class SyncApi extends BaseApi {

    public SyncApi(Context context) {
        super(context);
    }

    public abstract String invoke(String event, JSONObject param);
}

/*
 * Turns the base module's ICallback entry into a typed chain. invoke wraps the callback into a
 * Callback, which reaches onInvokeAsync, the method subclasses override. A module that overrides
 * none of these never answers.
 */
package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * A module that answers asynchronously through its own callback type and may get the results of
 * the activities it starts.
 */
public abstract class ApiModule extends BaseApi {

    /** The answer to one call of an {@link ApiModule}. */
    public interface ApiCallback extends ICallback {
    }

    /** The callback an {@link ApiModule} is invoked with. */
    public interface Callback extends ApiCallback {
    }

    public ApiModule(Context context) {
        super(context);
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // The wrapper decides which Java overload runs. Passing callback as it is, typed
        // ICallback, would call this same method again instead of the Callback overload.
        invoke(event, param, new Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail() {
                callback.onFail();
            }

            @Override
            public void onFail(JSONObject result) {
                callback.onFail(result);
            }
        });
    }

    public void invoke(String event, JSONObject param, Callback callback) {
        onInvokeAsync(event, param, callback);
    }

    public void onInvokeAsync(String event, JSONObject param, ApiCallback callback) {
    }

    /**
     * ApisManager calls this for every activity result with the callback of the module's last
     * invoke, so a module checks requestCode itself.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }
}

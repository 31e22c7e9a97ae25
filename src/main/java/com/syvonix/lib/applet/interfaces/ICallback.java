/*
 * Three outcomes: success with a result object, or failure with or without one.
 */
package com.syvonix.lib.applet.interfaces;

import org.json.JSONObject;

/**
 * The answer to one API call: {"errMsg":"event:ok"} on success, {"errMsg":"event:fail reason"} on failure.
 */
public interface ICallback {

    void onSuccess(JSONObject result);

    void onFail();

    void onFail(JSONObject result);
}

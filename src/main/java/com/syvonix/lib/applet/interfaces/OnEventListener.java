/*
 * Reports the service's start and readiness, cross-layer publishes, and page calls into the
 * service.
 */
package com.syvonix.lib.applet.interfaces;

import android.webkit.ValueCallback;

import com.syvonix.lib.applet.rest.model.Package;

import java.util.List;

/**
 * What the applet's service and pages tell the container: the service's start and ready stages,
 * events published by the JS layers, and calls that pages make into the service.
 */
public interface OnEventListener {

    void onServiceStart();

    void onServiceReady();

    /**
     * An event that a JS layer published to the other one.
     */
    void onPublish(String event, String params, String viewIds);

    void notifyServiceSubscribeHandler(String event, String data, int viewId);

    /**
     * Asks for the listed packages' scripts to be loaded; the outcome comes back as a string to
     * the ValueCallback.
     */
    void notifyServiceLoadPackageJs(List<Package> packages, ValueCallback<String> callback);
}

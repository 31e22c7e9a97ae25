/*
 * One invoke returns its answer as a string, and the other answers later under a callback id. The
 * web-prefixed methods take the same arguments as invoke, publish and callback.
 */
package com.syvonix.lib.applet.interfaces;

/**
 * The calls that an applet's JavaScript makes into the native side: APIs by event name, events
 * published to the other layer, and callbacks.
 */
public interface IBridge {

    String invoke(String event, String params);

    void invoke(String event, String params, String callbackId);

    void publish(String event, String params, String viewIds);

    void callback(String callbackId, String params);

    void webInvoke(String event, String params, String callbackId);

    void webPublish(String event, String params, String viewIds);

    void webCallback(String callbackId, String params);
}

/*
 * A callback with three outcomes: a typed result, an int code with a message, or progress.
 */
package com.syvonix.lib.applet.interfaces;

/**
 * The outcome of an asynchronous task: a result, an error code with its message, or progress.
 */
public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String error);

    void onProgress(int progress, String info);
}

/*
 * Reports the end of an unzip: success, or failure with a description.
 */
package com.syvonix.lib.applet.utils;

/**
 * The outcome of AppUnzipper.unzip.
 */
public interface ZipCallback {

    void onSuccess();

    void onFailure(String description);
}

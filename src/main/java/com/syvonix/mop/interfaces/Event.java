/*
 * Immutable carrier: the constructor stores the three values unchecked and each getter returns its
 * value as given, so a null or malformed argument reaches the reader unchanged.
 */
package com.syvonix.mop.interfaces;

import com.syvonix.lib.applet.interfaces.ICallback;

/**
 * One API call from the host's UI side: the API name, its JSON parameters and the callback that
 * answers it.
 */
public class Event {

    private final String name;
    private final String params;
    private final ICallback callback;

    public Event(String name, String params, ICallback callback) {
        this.name = name;
        this.params = params;
        this.callback = callback;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

    public ICallback getCallback() {
        return callback;
    }
}

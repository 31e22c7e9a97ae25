/*
 * Bridges events to a listener: onListen stores the sink and onCancel clears it, so send only
 * delivers while a listener is attached.
 */
package com.syvonix.mop;

import bm.d_2;

import java.util.HashMap;
import java.util.Map;

public class MopEventStream implements d_2.d_3 {

    public d_2.b_2 mEventSink;

    public MopEventStream() {

    }

    public void send(String pageId, String event, Object data) {
        // Without a sink the event is dropped silently; otherwise it goes out as one map keyed
        // channel, event and body.
        if (mEventSink != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("channel", pageId);
            params.put("event", event);
            params.put("body", data);
            mEventSink.success(params);
        }
    }

    @Override
    public void onListen(Object arguments, d_2.b_2 eventSink) {
        mEventSink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        mEventSink = null;
    }
}

/*
 * Connects the host UI framework to the applet APIs. Attaching stores an ApisManager in the
 * service singleton and registers the result listener and the event stream. Each call is then
 * wrapped as an Event and invoked through that ApisManager. A later attach replaces it with one
 * for the new activity.
 */
package com.syvonix.mop;

import bm.ActivityBinding;
import bm.d_2;

import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.mop.interfaces.Event;
import com.syvonix.mop.service.MopPluginService;

/**
 * The plug-in's start, which the cross-platform UI host calls: attached to the host's activity, it
 * answers the host's API calls through that activity's {@link ApisManager}, and hands the results
 * of the activities an API starts back to the API of the last call.
 */
public class MopPlugin {

    /**
     * One delegate per plugin, acting as both the activity-result listener and the holder of the
     * latest event.
     */
    private final MopPluginDelegate delegate = new MopPluginDelegate();

    /** The host attaches the plug-in to its activity, handing it the plug-in's event channel. */
    public void onAttachedToActivity(ActivityBinding binding, d_2 eventChannel) {
        MopPluginService.getInstance().setApisManager(new ApisManager(binding.getActivity()));
        binding.addActivityResultListener(delegate);
        eventChannel.setStreamHandler(new MopEventStream());
    }

    /** A call from the host's UI side: the API {@code name} with its JSON {@code params}, answered through {@code callback}. */
    public void onCall(String name, String params, ICallback callback) {
        Event event = new Event(name, params, callback);
        // Stored before invoke, so an activity that the API starts can already route its result
        // back to this event.
        delegate.setEvent(event);
        MopPluginService.getInstance().getApisManager().invoke(event);
    }
}

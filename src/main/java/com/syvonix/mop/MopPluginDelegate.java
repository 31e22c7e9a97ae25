/*
 * Forwards activity results to the API instance chosen by the stored event, passing that event's
 * callback; setEvent must run before a matching result arrives.
 */
package com.syvonix.mop;

import android.content.Intent;

import bm.m_2;

import com.syvonix.mop.interfaces.Event;
import com.syvonix.mop.service.MopPluginService;

public class MopPluginDelegate implements m_2.a_2 {

    private Event mEvent;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are forwarded; true is returned for every result, forwarded
        // or not.
        if (requestCode == 16777216 || requestCode == 16777217) {
            MopPluginService.getInstance().getApisManager().getApiInstance(mEvent).onActivityResult(
                    requestCode, resultCode, data, mEvent.getCallback()
            );
        }
        return true;
    }

    public Event getEvent() {
        return mEvent;
    }

    public void setEvent(Event event) {
        this.mEvent = event;
    }
}

// Stand-in for the repackaged recorder library's state listener (recorderlib...listener.RecordStateListener).
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper;

public interface RecordStateListener {

    void onStateChanged(RecordHelper.State state);

    void onError(String error);
}

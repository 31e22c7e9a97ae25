/*
 * The hosting activity implements this. ApisManager builds the modules that take an ApiListener
 * only when its activity is one.
 */
package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.ipc.IpcChannel;
import com.syvonix.lib.applet.main.FinAppContext;

import kotlin.jvm.functions.Function1;

/**
 * What a module needs of the screen that hosts it: the applet's context and config, and the host
 * side to call.
 */
public interface ApiListener {

    AppConfig getAppConfig();

    FinAppContext getAppContext();

    void invokeAidlServerApi(String apiName, Function1<? super IpcChannel, ?> api);
}

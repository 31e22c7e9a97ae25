/*
 * A read-only view of one running applet: the host's config, the applet's info and start
 * parameters, its app config, the local-applet flags and an HTTP helper; FinAppContextInner
 * implements it.
 */
package com.syvonix.lib.applet.main;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.utils.OkHttpUtil;

/**
 * What the code of one running applet reads of it: the host's configuration, the applet's info
 * and its app config.
 */
public interface FinAppContext {

    String getAppId();

    FinAppConfig getFinAppConfig();

    FinAppInfo getFinAppInfo();

    AppConfig getAppConfig();

    FinAppInfo.StartParams getStartParams();

    boolean isLocalApplet();

    boolean isLocalAssetsApplet();

    OkHttpUtil getOkHttpUtil();
}

/*
 * Gives service engines the running applet's FinAppInfo; FinAppletContainer implements it and
 * returns itself.
 */
package com.syvonix.lib.applet.main;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * Where the service engines read the running applet's info.
 */
public interface AppDataSource {

    FinAppInfo getFinAppInfo();
}

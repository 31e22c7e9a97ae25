/*
 * Eagerly built process-wide instance holding one ApisManager, which is null until setApisManager
 * runs; each set replaces it for every caller of getInstance.
 */
package com.syvonix.mop.service;

import com.syvonix.lib.applet.api.ApisManager;

/**
 * The plug-in's service: holds the API manager that the host's calls and activity results go to.
 */
public class MopPluginService {

    private static final MopPluginService INSTANCE = new MopPluginService();

    private ApisManager apisManager;

    public static MopPluginService getInstance() {
        return INSTANCE;
    }

    public ApisManager getApisManager() {
        return apisManager;
    }

    public void setApisManager(ApisManager apisManager) {
        this.apisManager = apisManager;
    }
}

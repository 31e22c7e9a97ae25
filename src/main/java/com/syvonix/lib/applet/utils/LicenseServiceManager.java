/*
 * Gives the whole process one LicenseService, made when the class is initialized and returned by
 * every getService call.
 */
package com.syvonix.lib.applet.utils;

/**
 * Holds the one licence-crypto service of the process.
 */
public final class LicenseServiceManager {

    private static final LicenseService SERVICE = new LicenseService();

    private LicenseServiceManager() {
    }

    public static LicenseService getService() {
        return SERVICE;
    }
}

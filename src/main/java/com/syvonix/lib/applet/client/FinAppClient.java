/*
 * Gives the host static access to the library's configuration and to a single AppletApiManager. It
 * also tells whether the current process is one that runs applets. finAppConfig is a plain mutable
 * field, null until the host assigns it, and getFinAppConfig returns it as is.
 */
package com.syvonix.lib.applet.client;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The host's entry point: the library's configuration and the manager that starts applets.
 */
public final class FinAppClient {

    public static FinAppConfig finAppConfig;

    /**
     * Created when the class is first loaded and never replaced, so every caller shares it and its
     * currentAppletId.
     */
    public static final AppletApiManager appletApiManager = new AppletApiManager();

    private FinAppClient() {
    }

    public static FinAppConfig getFinAppConfig() {
        return finAppConfig;
    }

    /**
     * Whether this process is one that runs applets apart from the host's main process.
     */
    public static boolean isFinAppProcess(Context context) {
        // The process is found by pid and its name compared with the package name. The main
        // process is named after the package by default, so "pkg" gives false and "pkg:applet"
        // gives true.
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return !context.getPackageName().equals(info.processName);
                }
            }
        }
        // Also false when the process list cannot be read or holds no entry with this pid.
        return false;
    }
}

/*
 * A thin static wrapper over android.util.Log. It also has helpers that list and zip an applet's
 * log files, which are kept under the app's files folder. Every logging method passes its tag and
 * message on unchanged, apart from how it handles a null message.
 */
package com.syvonix.lib.applet.modules.log;

import android.util.Log;

import com.syvonix.lib.applet.utils.AppContextProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The library's log: every message goes to logcat under its tag.
 */
public final class FLog {

    /** Whether the applets' log files are offered, as with feedback. */
    public static boolean isEnableLog = false;

    private FLog() {
    }

    /** The log files kept for the applet appId, in files/fin_applet_log/appId; null when none. */
    public static File[] getLogFiles(String appId) {
        // listFiles returns null when the folder is missing or is not a directory.
        return new File(AppContextProvider.getGlobalAppContext().getFilesDir(), "fin_applet_log/" + appId).listFiles();
    }

    /** Zips the applet's log files into zip; false when there are none or writing fails. */
    public static boolean zipCurrentAppLogFile(String appId, File zip) {
        File[] files = getLogFiles(appId);
        // The method returns before opening the zip stream, so no archive file is created when
        // there is nothing to pack.
        if (files == null || files.length == 0) {
            return false;
        }
        // Closing the stream finishes the archive, and an IOException from opening, copying or
        // closing returns false.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                // Entries use bare file names, so the archive has no folders.
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void d(String tag, String msg) {
        // String.valueOf logs a null message as the text null instead of passing null to Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}

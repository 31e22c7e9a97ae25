/*
 * Holds one applet's identity, fixed at construction, and the settings parsed from its app.json,
 * and resolves its source, framework and game files through StorageUtil. initConfig parses the
 * JSON into the fields, then sets initialized and drains the callbacks queued by
 * addOnInitializeCallback; the lock on this instance guards only that flag and queue. Page paths
 * go through toPagePath before every lookup, so "/pages/a/index.html?x=1" and "pages/a/index" name
 * the same page. Until initConfig runs, the settings keep their field defaults.
 */
package com.syvonix.lib.applet.config;

import android.content.Context;

import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.StorageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The running applet's config: which applet, store and framework version it belongs to, and what
 * its app.json declares (entry page, tab bar, preload rules, plugins, dark mode, screenshot,
 * watermark and navigation-bar switches). Waiting callers are told once initConfig has run.
 */
public class AppConfig {

    private static final String TAG = "AppConfig";

    /**
     * These three pick the applet's folders under StorageUtil, so every path getter depends on
     * them, and they never change after construction.
     */
    private final String appId;
    private final String finAppletStoreName;
    private final String frameworkVersion;

    /**
     * Set by initConfig under the lock on this instance, together with the queue below, and never
     * set back to false.
     */
    private boolean initialized;
    /**
     * Callbacks waiting for initConfig; the list is emptied when it runs, so each is called at
     * most once.
     */
    private final List<InitializeCallback> initializeCallbacks = new ArrayList<>();

    /**
     * Entry page as "<page>.html", or "" when app.json names none or has not been read yet.
     */
    private String rootPath = "";
    private boolean showBackToHomePage;
    private boolean topTabBar;
    private boolean darkMode;
    /**
     * True by default, matching the default parse uses when app.json omits the key.
     */
    private boolean enableScreenShot = true;
    private boolean enableWatermark;
    private String watermarkExtra;
    private boolean hideNavigationBarMoreButton;
    private boolean hideNavigationBarCloseButton;
    /**
     * Raw app.json objects, kept as parsed and null when their key is missing; the lookups below
     * read them on demand.
     */
    private JSONObject preloadRule;
    private JSONObject plugins;
    private JSONObject window;
    /**
     * From the app.json "page" key, whose entries are keyed by "<page>.html".
     */
    private JSONObject pageWindows;

    public AppConfig(String appId, String finAppletStoreName, String frameworkVersion) {
        this.appId = appId;
        this.finAppletStoreName = finAppletStoreName;
        this.frameworkVersion = frameworkVersion;
    }

    public String getAppId() {
        return appId;
    }

    public String getFinAppletStoreName() {
        return finAppletStoreName;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    // The applet's unzipped sources, with a trailing separator: callers append paths to it.
    public String getMiniAppSourcePath(Context context) {
        return StorageUtil.INSTANCE.getMiniAppSourceDir(context, finAppletStoreName, frameworkVersion, appId).getAbsolutePath() + File.separator;
    }

    // A "finfile://" path in the applet's own folders, or a path in its sources.
    public String getLocalFileAbsolutePath(Context context, String path) {
        if (path.startsWith("finfile://")) {
            // finfile paths are resolved by the dir provider from this config, not from the
            // sources folder.
            return AbsAppletDirProvider.Companion.convertFinFilePath(context, this, path);
        }
        // Leading slashes are stripped so "/img/a.png" and "img/a.png" both land at
        // "<sources>/img/a.png" without a doubled separator.
        return getMiniAppSourcePath(context) + path.replaceFirst("^/+", "");
    }

    // The file a "finfile://" path or a path in the applet's sources names.
    public File getLocalFile(Context context, String path) {
        return new File(getLocalFileAbsolutePath(context, path));
    }

    // A file of the applet's sources; a leading "/" is dropped.
    public File getMiniAppResourcePath(Context context, String path) {
        return new File(getMiniAppSourcePath(context) + path.replaceFirst("^/+", ""));
    }

    public boolean isInitialized() {
        return initialized;
    }

    public File getStreamLoadFrameworkFile(Context context) {
        return StorageUtil.INSTANCE.getStreamFrameworkFile(context, finAppletStoreName, frameworkVersion);
    }

    /** The framework's frame page of mini-games. */
    public File getFrameworkGameFrameHtml(Context context) {
        return new File(getFrameworkDir(context), "game-frame.html");
    }

    public File getGameJsFile(Context context) {
        return new File(getMiniAppSourcePath(context), "game.js");
    }

    public File getGameJsonFile(Context context) {
        return new File(getMiniAppSourcePath(context), "game.json");
    }

    public File getFrameworkDir(Context context) {
        return StorageUtil.INSTANCE.getFrameworkVersionDir(context, finAppletStoreName, frameworkVersion);
    }

    // Reads the applet's app.json. A null, empty or unreadable one leaves the defaults. Either way
    // the config counts as initialized and the waiting callbacks run, once each.
    public void initConfig(Context context, String appJson) {
        // Null or empty text skips parsing without a log. A malformed text throws before parse
        // runs, so every field stays as it was.
        if (appJson != null && !appJson.isEmpty()) {
            try {
                parse(new JSONObject(appJson));
            } catch (JSONException e) {
                FLog.e(TAG, "initConfig: app.json is not a JSON object", e);
            }
        }
        // The queue is copied and cleared under the lock, then run outside it, so callbacks run
        // without the lock held; one that calls addOnInitializeCallback gets its new callback run
        // at once rather than added to the list being iterated.
        List<InitializeCallback> callbacks;
        synchronized (this) {
            initialized = true;
            callbacks = new ArrayList<>(initializeCallbacks);
            initializeCallbacks.clear();
        }
        for (InitializeCallback callback : callbacks) {
            callback.onInitialize(this);
        }
    }

    private void parse(JSONObject json) {
        // The entry page is entryPagePath, else the first of pages; kept as "<page>.html".
        String entry = json.optString("entryPagePath");
        if (entry.isEmpty()) {
            JSONArray pages = json.optJSONArray("pages");
            if (pages != null && pages.length() > 0) {
                entry = pages.optString(0);
            }
        }
        // Example: entryPagePath "/pages/a/index?x=1" becomes "pages/a/index", so rootPath is
        // "pages/a/index.html"; with no entry and an empty or missing pages array it stays "".
        entry = toPagePath(entry);
        rootPath = entry.isEmpty() ? "" : entry + ".html";

        // Each key below is read with a default, so a second initConfig resets keys the new JSON
        // omits instead of keeping old values; showBackToHomePage is not touched.
        JSONObject tabBar = json.optJSONObject("tabBar");
        // Only the exact string "top" selects a top tab bar; any other position, or no tabBar,
        // gives false.
        topTabBar = tabBar != null && "top".equals(tabBar.optString("position"));
        darkMode = json.optBoolean("darkmode", false);
        preloadRule = json.optJSONObject("preloadRule");
        plugins = json.optJSONObject("plugins");
        window = json.optJSONObject("window");
        pageWindows = json.optJSONObject("page");
        enableScreenShot = json.optBoolean("enableScreenShot", true);
        enableWatermark = json.optBoolean("enableWatermark", false);
        Object extra = json.opt("watermarkExtra");
        // A missing key or JSON null gives null; a string keeps its plain value and an object or
        // array becomes its JSON text.
        watermarkExtra = extra == null || extra == JSONObject.NULL ? null : extra.toString();
        hideNavigationBarMoreButton = json.optBoolean("hideNavigationBarMoreButton", false);
        hideNavigationBarCloseButton = json.optBoolean("hideNavigationBarCloseButton", false);
    }

    // The navigation bar title of the page at path: its own window's, else app.json's window's, else "".
    public String getNavigationBarTitle(String path) {
        // Example: path "/pages/a/index?x=1" looks up the "window" object under pageWindows key
        // "pages/a/index.html".
        JSONObject page = pageWindows == null ? null : pageWindows.optJSONObject(toPagePath(path) + ".html");
        JSONObject pageWindow = page == null ? null : page.optJSONObject("window");
        // Uses has() rather than a non-empty check, so a page that sets an empty title overrides
        // the app-wide one.
        if (pageWindow != null && pageWindow.has("navigationBarTitleText")) {
            return pageWindow.optString("navigationBarTitleText");
        }
        return window == null ? "" : window.optString("navigationBarTitleText");
    }

    // Runs the callback at once if initConfig has already run, else when it does.
    public void addOnInitializeCallback(InitializeCallback callback) {
        // The check and the add share the lock with the drain in initConfig, so a callback
        // registered during initialization is either queued before the drain or sees initialized
        // as true, and it is never lost.
        synchronized (this) {
            if (!initialized) {
                initializeCallbacks.add(callback);
                return;
            }
        }
        callback.onInitialize(this);
    }

    public String getRootPath() {
        return rootPath;
    }

    // True when path names the entry page, with or without a leading "/", a query or ".html".
    public boolean isRootPath(String path) {
        String page = toPagePath(path);
        // Example: rootPath "pages/index/index.html" and path "/pages/index/index?x=1" both
        // normalize to "pages/index/index", giving true; while rootPath is "", every path, null
        // included, gives false.
        return !page.isEmpty() && page.equals(toPagePath(rootPath));
    }

    // Kotlin assigns this as showBackToHomePage, hence the get prefix.
    public boolean getShowBackToHomePage() {
        return showBackToHomePage;
    }

    public void setShowBackToHomePage(boolean showBackToHomePage) {
        this.showBackToHomePage = showBackToHomePage;
    }

    public boolean isTopTabBar() {
        return topTabBar;
    }

    public boolean getDarkMode() {
        return darkMode;
    }

    public boolean getEnableScreenShot() {
        return enableScreenShot;
    }

    public boolean getEnableWatermark() {
        return enableWatermark;
    }

    // The app.json "watermarkExtra" value as JSON text, for the host's watermark factory.
    public String getWatermarkExtra() {
        return watermarkExtra;
    }

    public boolean isHideNavigationBarMoreButton() {
        return hideNavigationBarMoreButton;
    }

    public boolean isHideNavigationBarCloseButton() {
        return hideNavigationBarCloseButton;
    }

    // The preloadRule entry of the page at url, or null when it has none. An entry without
    // "network" needs wifi.
    public PreloadRuleItem getPreloadRuleItem(String url) {
        if (preloadRule == null) {
            return null;
        }
        // Unlike page windows, preloadRule is keyed by the bare page path without ".html", e.g.
        // "pages/a/index".
        JSONObject rule = preloadRule.optJSONObject(toPagePath(url));
        if (rule == null) {
            return null;
        }
        List<String> packages = new ArrayList<>();
        // A missing or non-array packages entry gives an empty list, not null.
        JSONArray names = rule.optJSONArray("packages");
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                packages.add(names.optString(i));
            }
        }
        return new PreloadRuleItem(packages, rule.optString("network", "wifi"));
    }

    // Maps a plugin page "plugin://<name>/<page>" to its place in the applet,
    // "__plugin__/<provider>/<page>", the provider coming from app.json "plugins" (else the name).
    // Other urls are returned unchanged.
    public String replacePluginUrl(String url) {
        String scheme = "plugin://";
        // Null urls and non-plugin urls, including relative page paths, pass through as they are.
        if (url == null || !url.startsWith(scheme)) {
            return url;
        }
        String rest = url.substring(scheme.length());
        int slash = rest.indexOf('/');
        String name = slash < 0 ? rest : rest.substring(0, slash);
        String page = slash < 0 ? "" : rest.substring(slash + 1);
        String provider = name;
        JSONObject plugin = plugins == null ? null : plugins.optJSONObject(name);
        if (plugin != null) {
            provider = plugin.optString("provider", name);
        }
        return "__plugin__/" + provider + "/" + page;
    }

    // "/pages/a/index.html?x=1" -> "pages/a/index"
    private static String toPagePath(String url) {
        if (url == null) {
            return "";
        }
        String page = url;
        // The query is cut first so that a ".html" before "?" is still removed; only one trailing
        // ".html" is stripped, and a "#" fragment is kept.
        int query = page.indexOf('?');
        if (query >= 0) {
            page = page.substring(0, query);
        }
        while (page.startsWith("/")) {
            page = page.substring(1);
        }
        if (page.endsWith(".html")) {
            page = page.substring(0, page.length() - ".html".length());
        }
        return page;
    }

    /**
     * Told when the config has been initialized.
     */
    public interface InitializeCallback {
        void onInitialize(AppConfig config);
    }

    /**
     * One app.json preloadRule entry: the packages (names or roots) to fetch, and the network
     * ("wifi" or "all") they may be fetched on.
     */
    public static class PreloadRuleItem {

        private final List<String> packages;
        private final String network;

        /**
         * Private, so only getPreloadRuleItem creates items, each with a fresh list that
         * getPackages returns as is.
         */
        private PreloadRuleItem(List<String> packages, String network) {
            this.packages = packages;
            this.network = network;
        }

        public List<String> getPackages() {
            return packages;
        }

        public String getNetwork() {
            return network;
        }
    }
}

/*
 * Collects the settings a host gives the library: identity and debug switches, the names of the
 * host's handler classes, request headers, component pages, feature flags, performance-report
 * extras and the options of the library's own screens. It is a plain mutable bean. Each value goes
 * in through a setter and comes out of the matching getter unchanged, with no checks or
 * conversion. FinAppClient exposes the instance in use through its static finAppConfig field.
 */
package com.syvonix.lib.applet.client;

import java.util.Map;

/**
 * The host's configuration of the library: the user, debug and feature switches, the class names of
 * the host's handlers (loaded by name), extra headers and report data, and the UI options.
 */
public class FinAppConfig {

    /**
     * Fields with no initialiser read as null when they are objects and as false when they are
     * flags; only uiConfig below starts filled in.
     */
    private String userId;
    private String productIdentification;
    private boolean debugMode;
    private String appletText;
    /**
     * This field and the twelve after it hold class names only as text. No setter looks the class
     * up, so a misspelt or missing name is stored as given.
     */
    private String localInterfaceAppletHandlerClass;
    private String offlinePackageFactoryClass;
    private String appJsonHandlerClass;
    private String watermarkFactoryClass;
    private String userProfileHandlerClass;
    private String hostApiHandlerClass;
    private String netWorkRequestHandlerClass;
    private String scopeStatusChangeHandlerClass;
    private String capsuleHandlerClass;
    private String aboutAppletHandlerClass;
    private String scopeSettingHandlerClass;
    private String scopeDialogCustomHandlerClass;
    private String authInfoHandlerClass;
    /**
     * setHeader keeps the caller's map itself and getHeader returns that same map, so later edits
     * on either side show in both.
     */
    private Map<String, String> header;
    /**
     * Kept by reference like header. A kind missing from the map is simply absent, and the whole
     * map is null until set.
     */
    private Map<String, String> pages;
    /**
     * These flags start false and change only through their setters; nothing in this class reads
     * them.
     */
    private boolean ignoreWebviewCertAuth;
    private boolean disableGetSuperviseInfo;
    private boolean disableTbs;
    private boolean enableApmDataCompression;
    /**
     * Values are typed Object, so entries of any kind can be stored; the map is kept by reference
     * like header.
     */
    private Map<String, Object> apmExtendInfo;
    private boolean floatModel;
    /**
     * The only field with a starting value, so getUiConfig gives a usable UIConfig without setup.
     * setUiConfig replaces it outright and accepts null, after which getUiConfig returns null.
     */
    private UIConfig uiConfig = new UIConfig();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProductIdentification() {
        return productIdentification;
    }

    public void setProductIdentification(String productIdentification) {
        this.productIdentification = productIdentification;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String getAppletText() {
        return appletText;
    }

    public void setAppletText(String appletText) {
        this.appletText = appletText;
    }

    public String getLocalInterfaceAppletHandlerClass() {
        return localInterfaceAppletHandlerClass;
    }

    public void setLocalInterfaceAppletHandlerClass(String localInterfaceAppletHandlerClass) {
        this.localInterfaceAppletHandlerClass = localInterfaceAppletHandlerClass;
    }

    public String getOfflinePackageFactoryClass() {
        return offlinePackageFactoryClass;
    }

    public void setOfflinePackageFactoryClass(String offlinePackageFactoryClass) {
        this.offlinePackageFactoryClass = offlinePackageFactoryClass;
    }

    public String getAppJsonHandlerClass() {
        return appJsonHandlerClass;
    }

    public void setAppJsonHandlerClass(String appJsonHandlerClass) {
        this.appJsonHandlerClass = appJsonHandlerClass;
    }

    public String getWatermarkFactoryClass() {
        return watermarkFactoryClass;
    }

    public void setWatermarkFactoryClass(String watermarkFactoryClass) {
        this.watermarkFactoryClass = watermarkFactoryClass;
    }

    public String getUserProfileHandlerClass() {
        return userProfileHandlerClass;
    }

    public void setUserProfileHandlerClass(String userProfileHandlerClass) {
        this.userProfileHandlerClass = userProfileHandlerClass;
    }

    public String getHostApiHandlerClass() {
        return hostApiHandlerClass;
    }

    public void setHostApiHandlerClass(String hostApiHandlerClass) {
        this.hostApiHandlerClass = hostApiHandlerClass;
    }

    public String getNetWorkRequestHandlerClass() {
        return netWorkRequestHandlerClass;
    }

    public void setNetWorkRequestHandlerClass(String netWorkRequestHandlerClass) {
        this.netWorkRequestHandlerClass = netWorkRequestHandlerClass;
    }

    public String getScopeStatusChangeHandlerClass() {
        return scopeStatusChangeHandlerClass;
    }

    public void setScopeStatusChangeHandlerClass(String scopeStatusChangeHandlerClass) {
        this.scopeStatusChangeHandlerClass = scopeStatusChangeHandlerClass;
    }

    public String getCapsuleHandlerClass() {
        return capsuleHandlerClass;
    }

    public void setCapsuleHandlerClass(String capsuleHandlerClass) {
        this.capsuleHandlerClass = capsuleHandlerClass;
    }

    public String getAboutAppletHandlerClass() {
        return aboutAppletHandlerClass;
    }

    public void setAboutAppletHandlerClass(String aboutAppletHandlerClass) {
        this.aboutAppletHandlerClass = aboutAppletHandlerClass;
    }

    public String getScopeSettingHandlerClass() {
        return scopeSettingHandlerClass;
    }

    public void setScopeSettingHandlerClass(String scopeSettingHandlerClass) {
        this.scopeSettingHandlerClass = scopeSettingHandlerClass;
    }

    public String getScopeDialogCustomHandlerClass() {
        return scopeDialogCustomHandlerClass;
    }

    public void setScopeDialogCustomHandlerClass(String scopeDialogCustomHandlerClass) {
        this.scopeDialogCustomHandlerClass = scopeDialogCustomHandlerClass;
    }

    public String getAuthInfoHandlerClass() {
        return authInfoHandlerClass;
    }

    public void setAuthInfoHandlerClass(String authInfoHandlerClass) {
        this.authInfoHandlerClass = authInfoHandlerClass;
    }

    /** The host's classes of the native components, by kind ("camera", "live-player", "live-pusher"). */
    public Map<String, String> getPages() {
        // Returns the stored map itself, not a copy, and null until setPages is called.
        return pages;
    }

    public void setPages(Map<String, String> pages) {
        this.pages = pages;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public boolean isIgnoreWebviewCertAuth() {
        return ignoreWebviewCertAuth;
    }

    public void setIgnoreWebviewCertAuth(boolean ignoreWebviewCertAuth) {
        this.ignoreWebviewCertAuth = ignoreWebviewCertAuth;
    }

    public boolean isDisableGetSuperviseInfo() {
        return disableGetSuperviseInfo;
    }

    public void setDisableGetSuperviseInfo(boolean disableGetSuperviseInfo) {
        this.disableGetSuperviseInfo = disableGetSuperviseInfo;
    }

    public boolean isDisableTbs() {
        return disableTbs;
    }

    public void setDisableTbs(boolean disableTbs) {
        this.disableTbs = disableTbs;
    }

    public boolean isEnableApmDataCompression() {
        return enableApmDataCompression;
    }

    public void setEnableApmDataCompression(boolean enableApmDataCompression) {
        this.enableApmDataCompression = enableApmDataCompression;
    }

    public Map<String, Object> getApmExtendInfo() {
        // Returns the map set by the host, or null; changes made through it alter this
        // configuration.
        return apmExtendInfo;
    }

    public void setApmExtendInfo(Map<String, Object> apmExtendInfo) {
        this.apmExtendInfo = apmExtendInfo;
    }

    public boolean isFloatModel() {
        return floatModel;
    }

    public void setFloatModel(boolean floatModel) {
        this.floatModel = floatModel;
    }

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public void setUiConfig(UIConfig uiConfig) {
        this.uiConfig = uiConfig;
    }

    /**
     * The library's own screens: dark-mode adaptation, the favourite menu item, and the orientation
     * of its common activities (-3, the default, leaves each activity's own orientation).
     */
    public static class UIConfig {

        /**
         * Both flags start false, so dark-mode adaptation and hiding the favourite menu stay off
         * until set.
         */
        private boolean autoAdaptDarkMode;
        private boolean hideFavoriteMenu;
        private int commonUISupportOrientation = -3;

        public boolean isAutoAdaptDarkMode() {
            return autoAdaptDarkMode;
        }

        public void setAutoAdaptDarkMode(boolean autoAdaptDarkMode) {
            this.autoAdaptDarkMode = autoAdaptDarkMode;
        }

        public boolean isHideFavoriteMenu() {
            return hideFavoriteMenu;
        }

        public void setHideFavoriteMenu(boolean hideFavoriteMenu) {
            this.hideFavoriteMenu = hideFavoriteMenu;
        }

        public int getCommonUISupportOrientation() {
            return commonUISupportOrientation;
        }

        public void setCommonUISupportOrientation(int commonUISupportOrientation) {
            // Any int is stored; the setter does not check it against a range or against -3.
            this.commonUISupportOrientation = commonUISupportOrientation;
        }
    }
}

/*
 * Carries one applet launch through the library as a mutable bean. AppletApiManager fills in
 * appId, the store config and the start parameters, then serializes the object for
 * FinAppHomeActivity's intent. Most other fields mirror a FinApplet record, and toFinApplet copies
 * them into a new FinApplet under that type's own names. A few methods derive values from fields:
 * the applet-type label, the offline-web test and a second getter for grayVersion.
 */
package com.syvonix.lib.applet.client;

import android.content.Context;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;

import java.util.List;
import java.util.Map;

/**
 * The applet being launched: what the host asks for (id, type, store, start parameters, relaunch
 * mode) and what the launch learns about it from its FinApplet record (title, versions, framework,
 * packages, archive hashes).
 */
public class FinAppInfo {

    /**
     * Starts as the empty string, not null, so reading it before setAppId gives ""; a setter call
     * with null does make it null.
     */
    private String appId = "";
    private String codeId;
    /**
     * Also empty by default, which getAppTypeText answers with the empty label.
     */
    private String appType = "";
    private String userId;
    /**
     * Number fields start at 0 and booleans at false, so an unset sequence or createdTime reads as
     * 0 rather than as missing.
     */
    private int developerStatus;
    private String appPath;
    private String appAvatar;
    private String appDescription;
    private String coreDescription;
    private String appTitle;
    private String appThumbnail;
    private String appVersion;
    private String appVersionDescription;
    private int sequence;
    /**
     * Copied into FinApplet as inGrayRelease; isGrayVersion and getGrayVersion both read this one
     * field.
     */
    private boolean grayVersion;
    private String groupId;
    private String groupName;
    private Map<String, Object> info;
    /**
     * Empty string by default, like appId and appType.
     */
    private String frameworkVersion = "";
    private String createdBy;
    private long createdTime;
    /**
     * toFinApplet stores this as the FinApplet's fileMd5.
     */
    private String md5;
    /**
     * List and map fields are null, not empty, until set, and their setters keep the caller's
     * collection itself.
     */
    private List<Package> packages;
    private WechatLoginInfo wechatLoginInfo;
    private List<String> appTag;
    private int privacySettingType;
    /**
     * isOfflineWeb compares this with 2, so the default 0 does not count as offline web.
     */
    private int projectType;
    private Map<String, Object> packageConfig;
    private Map<String, Object> extraData;
    private String ftpkgUrl;
    private String ftpkgSha256;
    private String preFetchUrl;
    private String backgroundFetchUrl;
    private String requestType;
    /**
     * toFinApplet does not carry this field over, nor the store config, start parameters, debug
     * info, relaunch mode, force-update flag or gray version configs below. A round trip through
     * FinApplet leaves them at their defaults.
     */
    private String cryptInfo;
    /**
     * Starts as a fresh FinStoreConfig, so the getter is non-null until set otherwise;
     * AppletApiManager replaces it with the caller's store config.
     */
    private FinStoreConfig finStoreConfig = new FinStoreConfig();
    /**
     * Null unless given; AppletApiManager passes its startParams argument, which itself defaults
     * to null.
     */
    private StartParams startParams;
    private DebugInfo debugInfo;
    /**
     * Defaults to "PARAMS_EXIST"; any string can be set, and nothing here checks it.
     */
    private String reLaunchMode = "PARAMS_EXIST";
    private boolean forceUpdate;
    private List<GrayAppletVersionConfig> grayAppletVersionConfigs;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getAppAvatar() {
        return appAvatar;
    }

    public void setAppAvatar(String appAvatar) {
        this.appAvatar = appAvatar;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getCoreDescription() {
        return coreDescription;
    }

    public void setCoreDescription(String coreDescription) {
        this.coreDescription = coreDescription;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public void setAppThumbnail(String appThumbnail) {
        this.appThumbnail = appThumbnail;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersionDescription() {
        return appVersionDescription;
    }

    public void setAppVersionDescription(String appVersionDescription) {
        this.appVersionDescription = appVersionDescription;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isGrayVersion() {
        return grayVersion;
    }

    public void setGrayVersion(boolean grayVersion) {
        this.grayVersion = grayVersion;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public List<Package> getPackages() {
        // Returns the stored list itself, so changes made through it alter this info.
        return packages;
    }

    public void setPackages(List<Package> packages) {
        this.packages = packages;
    }

    public WechatLoginInfo getWechatLoginInfo() {
        return wechatLoginInfo;
    }

    public void setWechatLoginInfo(WechatLoginInfo wechatLoginInfo) {
        this.wechatLoginInfo = wechatLoginInfo;
    }

    public List<String> getAppTag() {
        return appTag;
    }

    public void setAppTag(List<String> appTag) {
        this.appTag = appTag;
    }

    public int getPrivacySettingType() {
        return privacySettingType;
    }

    public void setPrivacySettingType(int privacySettingType) {
        this.privacySettingType = privacySettingType;
    }

    public int getProjectType() {
        return projectType;
    }

    public void setProjectType(int projectType) {
        this.projectType = projectType;
    }

    public Map<String, Object> getPackageConfig() {
        return packageConfig;
    }

    public void setPackageConfig(Map<String, Object> packageConfig) {
        this.packageConfig = packageConfig;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    public String getFtpkgUrl() {
        return ftpkgUrl;
    }

    public void setFtpkgUrl(String ftpkgUrl) {
        this.ftpkgUrl = ftpkgUrl;
    }

    public String getFtpkgSha256() {
        return ftpkgSha256;
    }

    public void setFtpkgSha256(String ftpkgSha256) {
        this.ftpkgSha256 = ftpkgSha256;
    }

    public String getPreFetchUrl() {
        return preFetchUrl;
    }

    public void setPreFetchUrl(String preFetchUrl) {
        this.preFetchUrl = preFetchUrl;
    }

    public String getBackgroundFetchUrl() {
        return backgroundFetchUrl;
    }

    public void setBackgroundFetchUrl(String backgroundFetchUrl) {
        this.backgroundFetchUrl = backgroundFetchUrl;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getCryptInfo() {
        return cryptInfo;
    }

    public void setCryptInfo(String cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    public FinStoreConfig getFinStoreConfig() {
        return finStoreConfig;
    }

    public void setFinStoreConfig(FinStoreConfig finStoreConfig) {
        this.finStoreConfig = finStoreConfig;
    }

    public StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public String getReLaunchMode() {
        return reLaunchMode;
    }

    public void setReLaunchMode(String reLaunchMode) {
        this.reLaunchMode = reLaunchMode;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs() {
        return grayAppletVersionConfigs;
    }

    public void setGrayAppletVersionConfigs(List<GrayAppletVersionConfig> grayAppletVersionConfigs) {
        this.grayAppletVersionConfigs = grayAppletVersionConfigs;
    }

    // Kotlin assigns this as grayVersion and reads it as isGrayVersion.
    public boolean getGrayVersion() {
        return grayVersion;
    }

    // projectType 2 marks an offline web project, as in FinApplet.
    public boolean isOfflineWeb() {
        return projectType == 2;
    }

    // The label shown beside the title for a non-release applet; empty for release or unknown types.
    public String getAppTypeText(Context context) {
        // A switch on a null String throws NullPointerException, so null is answered with the
        // empty label before the switch.
        if (appType == null) {
            return "";
        }
        // Matching is exact and case-sensitive: "trial" gives "Trial", while "Trial" or "release"
        // fall to the default and give "".
        switch (appType) {
            case "trial":
                // The labels are fixed strings, the same in every locale.
                return "Trial";
            case "temporary":
                return "Temporary";
            case "remoteDebug":
                return "Remote debug";
            case "review":
                return "Review";
            case "development":
                return "Development";
            default:
                return "";
        }
    }

    // The applet record this info describes, the reverse of the launchers' copy from FinApplet.
    public FinApplet toFinApplet() {
        // A new FinApplet is built on every call. Names differ between the two types: userId
        // becomes developer, appPath becomes path, appAvatar becomes icon, appTitle becomes name
        // and appVersion becomes version.
        FinApplet applet = new FinApplet();
        applet.setId(appId);
        applet.setCodeId(codeId);
        applet.setAppletType(appType);
        applet.setDeveloper(userId);
        applet.setDeveloperStatus(developerStatus);
        applet.setPath(appPath);
        applet.setIcon(appAvatar);
        applet.setDescription(appDescription);
        applet.setCoreDescription(coreDescription);
        applet.setName(appTitle);
        applet.setThumbnail(appThumbnail);
        applet.setVersion(appVersion);
        applet.setVersionDescription(appVersionDescription);
        applet.setSequence(sequence);
        applet.setInGrayRelease(grayVersion);
        applet.setGroupId(groupId);
        applet.setGroupName(groupName);
        applet.setInfo(info);
        applet.setFrameworkVersion(frameworkVersion);
        applet.setCreatedBy(createdBy);
        applet.setCreatedTime(createdTime);
        applet.setFileMd5(md5);
        applet.setPackages(packages);
        applet.setWechatLoginInfo(wechatLoginInfo);
        applet.setAppTag(appTag);
        applet.setPrivacySettingType(privacySettingType);
        applet.setProjectType(projectType);
        applet.setPackageConfig(packageConfig);
        applet.setExtraData(extraData);
        applet.setFtpkgUrl(ftpkgUrl);
        applet.setFtpkgSha256(ftpkgSha256);
        applet.setPreFetchUrl(preFetchUrl);
        applet.setBackgroundFetchUrl(backgroundFetchUrl);
        applet.setRequestType(requestType);
        return applet;
    }

    /**
     * Where and how the applet opens: page URL and query, referrer, scene and share depth.
     */
    public static class StartParams {

        public String pageURL;
        public String launchParams;
        /**
         * Starts as an empty JsonObject, not null, though a caller can set it to null.
         */
        public JsonObject referrerInfo = new JsonObject();
        public String scene;
        /**
         * 0 unless set, and copied by value in deepCopy.
         */
        public int shareDepth;

        /**
         * The copy can be changed without touching this object. Strings are immutable and may be
         * shared. referrerInfo is rebuilt with Gson's deepCopy, so nested JSON objects are not
         * shared, and a null referrerInfo stays null.
         */
        public StartParams deepCopy() {
            StartParams copy = new StartParams();
            copy.pageURL = pageURL;
            copy.launchParams = launchParams;
            copy.referrerInfo = referrerInfo == null ? null : referrerInfo.deepCopy();
            copy.scene = scene;
            copy.shareDepth = shareDepth;
            return copy;
        }
    }

    /**
     * The remote-debug channel a "remoteDebug" applet connects to.
     */
    public static class DebugInfo {

        /**
         * Both fields are null until set; there are no defaults.
         */
        public String channelId;
        public String url;
    }
}

/*
 * Holds one store's settings as plain mutable properties with no checks. Every string starts as ""
 * and both flags start as false, so a fresh config serializes with empty values rather than
 * dropping the keys as Gson does for nulls.
 */
package com.syvonix.lib.applet.client;

/**
 * One applet store: its server, name and SDK credentials, and how requests to it are signed and
 * answered. Requests send it whole as JSON (gSon.toJson), so the field names are the JSON keys.
 */
public class FinStoreConfig {

    /**
     * Setters take any value, including null, so a field can still become null after this ""
     * default.
     */
    private String apiServer = "";
    private String storeName = "";
    private boolean encryptServerData;
    private String sdkKey = "";
    private String sdkSecret = "";
    private String fingerprint = "";
    /**
     * Kept as given; nothing in this class relates it to encryptServerData.
     */
    private String cryptType = "";
    private boolean offline;

    public String getApiServer() {
        return apiServer;
    }

    /**
     * Stored as given, with no trimming and no check of the URL's form.
     */
    public void setApiServer(String apiServer) {
        this.apiServer = apiServer;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    // Kotlin reads this as encryptServerData, hence the get prefix.
    public boolean getEncryptServerData() {
        return encryptServerData;
    }

    public void setEncryptServerData(boolean encryptServerData) {
        this.encryptServerData = encryptServerData;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public void setSdkKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public void setSdkSecret(String sdkSecret) {
        this.sdkSecret = sdkSecret;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getCryptType() {
        return cryptType;
    }

    public void setCryptType(String cryptType) {
        this.cryptType = cryptType;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}

/*
 * Carries the parameters of one applet fetch that is handed to a host handler. Instances come only
 * from fromLocalInterface, so type is always LOCAL_INTERFACE. Type, server and app id are fixed
 * when the request is made. App type, extra data and start params are set afterwards by the caller
 * and stay null until then.
 */
package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.modules.store.FinAppletType;

import java.util.Map;

/**
 * What the library asks a host handler for: which applet, from which server, of which type, with
 * the caller's extra data and start parameters.
 */
public class IFinAppletRequest {

    /**
     * Where the applet's information comes from.
     */
    public enum Type {
        /**
         * From the host's LocalInterfaceAppletHandler instead of the applet server.
         */
        LOCAL_INTERFACE
    }

    /**
     * When an applet that is already open is started again, whether its first page is loaded anew.
     */
    public enum ReLaunchMode {
        /**
         * Only when the new start has parameters.
         */
        PARAMS_EXIST,
        /**
         * Only when the new start's parameters differ from the running ones.
         */
        ONLY_PARAMS_DIFF,
        ALWAYS,
        NEVER
    }

    private final Type type;

    private final String apiServer;

    private final String appId;

    private FinAppletType appType;

    /**
     * Stored by reference, not copied, so later changes to the caller's map show through
     * getExtraData.
     */
    private Map<String, Object> extraData;

    /**
     * Null until setStartParams is called; the getter never supplies a default.
     */
    private FinAppInfo.StartParams startParams;

    /**
     * Private, so the static factory is the only way to build a request.
     */
    private IFinAppletRequest(Type type, String apiServer, String appId) {
        this.type = type;
        this.apiServer = apiServer;
        this.appId = appId;
    }

    /**
     * apiServer and appId are stored without any check, so null is accepted for either.
     */
    public static IFinAppletRequest fromLocalInterface(String apiServer, String appId) {
        return new IFinAppletRequest(Type.LOCAL_INTERFACE, apiServer, appId);
    }

    public Type getType() {
        return type;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Null until set: the handler chooses the type then.
     */
    public FinAppletType getAppType() {
        return appType;
    }

    public void setAppType(FinAppletType appType) {
        this.appType = appType;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    public FinAppInfo.StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(FinAppInfo.StartParams startParams) {
        this.startParams = startParams;
    }
}

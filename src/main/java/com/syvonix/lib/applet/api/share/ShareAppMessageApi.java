package com.syvonix.lib.applet.api.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.IpcChannel;
import com.syvonix.lib.applet.ipc.IpcRequest;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.manager.cache.AppletCacheManager;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.ErrorMessageKt;
import com.syvonix.lib.applet.modules.ext.ToastUtil;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo;
import com.syvonix.lib.applet.page.AppletPage;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.utils.AssetUtil;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public class ShareAppMessageApi extends BaseApi {

    /**
     * Kept beside BaseApi's context because it is cast to FinAppHomeActivity and used for asset
     * extraction.
     */
    private final Context context;
    private final ApiListener apiHost;

    public ShareAppMessageApi(Context context, ApiListener apiHost) {
        super(context);
        this.context = context;
        this.apiHost = apiHost;
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // Any other event is ignored without calling the callback.
        if ("shareAppMessage".equals(event)) {
            handleShare(event, param, callback);
        }
    }

    private void handleShare(String event, JSONObject param, ICallback callback) {
        FLog.d("ShareAppMessageModule", String.format("invoke event:%s", event));
        if (param == null || param.length() == 0) {
            callback.onFail();
            return;
        }

        // A check request with isCheck true ends as a cancel-style failure and shares nothing.
        if (param.optBoolean("isCheck")) {
            CallbackHandlerKt.cancelAsFail(callback);
            return;
        }

        final FinAppHomeActivity activity = (FinAppHomeActivity) context;
        final FinAppInfo info = activity.getMFinAppInfo();
        String imageUrl = param.optString("imageUrl");
        // For a network imageUrl the bitmap stays null; the URL still travels inside the forwarded
        // params.
        if (URLUtil.isNetworkUrl(imageUrl)) {
            invokeShareAidl(activity, info, param, null, callback);
        } else {
            loadShareImage(activity, imageUrl, new FinSimpleCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap result) {
                    invokeShareAidl(activity, info, param, result, callback);
                }

                @Override
                public void onError(int code, String message) {
                    // The toast and failure go through runOnUiThread, whatever thread onError was
                    // called from.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(activity, activity.getString(R.string.fin_applet_get_image_info_failed));
                            callback.onFail();
                        }
                    });
                }
            });
        }
    }

    private void invokeShareAidl(FinAppHomeActivity activity, FinAppInfo info, JSONObject param, Bitmap bitmap, ICallback callback) {
        // ShareAidlAction holds everything needed so it can run once apiHost supplies an
        // IpcChannel.
        apiHost.invokeAidlServerApi("shareAppMessage", new ShareAidlAction(activity, info, param, callback, bitmap));
    }

    private void reportShareEvent(FinAppHomeActivity activity, FinAppInfo info) {
        String scene = "";
        // Without start params, scene stays "" and shareDepth 0 in the recorded event.
        int shareDepth = 0;
        FinAppInfo.StartParams startParams = info.getStartParams();
        if (startParams != null) {
            scene = ErrorMessageKt.orEmpty(startParams.scene);
            shareDepth = startParams.shareDepth;
        }
        ExtDataEventInfo extDataEventInfo = ExtDataEventInfo.Companion.createExtShareInfo(activity, scene, shareDepth);
        CommonKt.getEventRecorder().recordShareEvent(
                ErrorMessageKt.orEmpty(info.getAppId()),
                ErrorMessageKt.orEmpty(info.getAppVersion()),
                info.getSequence(),
                info.isGrayVersion(),
                ErrorMessageKt.orEmpty(info.getFrameworkVersion()),
                ErrorMessageKt.orEmpty(info.getGroupId()),
                activity.finAppletContainer.getFinStoreConfig().getApiServer(),
                System.currentTimeMillis(),
                extDataEventInfo
        );
    }

    @SuppressLint("CheckResult")
    private void loadShareImage(final FinAppHomeActivity activity, String imageUrl, final FinCallback<Bitmap> callback) {
        // The page is captured on every call, before it is known whether the requested image will
        // load, so the fallback is ready for each failure path.
        Bitmap fallback = getCurrentPageBitmap(activity.getCurrentPage());
        // An empty imageUrl uses the page capture directly, or fails with code -1 if there is
        // none.
        if (TextUtils.isEmpty(imageUrl)) {
            if (fallback == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(fallback);
            }
        } else {
            if (URLUtil.isNetworkUrl(imageUrl)) {
                // On load failure the page capture stands in; only when that is also null does the
                // callback get -1.
                ImageLoader.Companion.get(activity).load(imageUrl, new BitmapCallback() {
                    @Override
                    public void onLoadFailure() {
                        if (fallback == null) {
                            callback.onError(-1, "");
                        } else {
                            callback.onSuccess(fallback);
                        }
                    }

                    @Override
                    public void onLoadSuccess(Bitmap bitmap) {
                        callback.onSuccess(bitmap);
                    }
                });
            } else if (imageUrl.startsWith("finfile://")) {
                String imageFilePath = AbsAppletDirProvider.convertFinFilePath(activity, apiHost.getAppConfig(), imageUrl);
                // A ".." path is not decoded at all and drops straight to the page capture.
                Bitmap bitmap = hasParentSegment(imageUrl) ? null : BitmapFactory.decodeFile(imageFilePath);
                if (bitmap == null) {
                    bitmap = fallback;
                }

                if (bitmap == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(bitmap);
                }
            } else {
                // The leading slash is stripped because the path is appended to the source path,
                // e.g. "/img/a.png" becomes the source path plus "img/a.png".
                if (imageUrl.startsWith("/")) {
                    imageUrl = imageUrl.substring(1);
                }

                boolean leavesBase = hasParentSegment(imageUrl);
                // Only for a local applet, the asset is extracted first so decodeFile below can
                // find it on disk; its return value is not used.
                if (!leavesBase && AppletCacheManager.isLocalApplet(activity.getAppId())) {
                    AssetUtil.extractAssetFile(context, imageUrl, activity.getMAppConfig());
                }
                String path = apiHost.getAppConfig().getMiniAppSourcePath(activity) + imageUrl;
                Bitmap bitmap = leavesBase ? null : BitmapFactory.decodeFile(path);
                if (bitmap == null) {
                    bitmap = fallback;
                }
                if (bitmap == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(bitmap);
                }
            }
        }
    }

    /**
     * Same whole-segment test as in ImageInfoApi: "a/../b" is true, "a..b" is false.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null page means no fallback image, which turns a failed load into onError.
     */
    private Bitmap getCurrentPageBitmap(AppletPage page) {
        if (page == null) {
            return null;
        }
        return page.captureBitmap(false);
    }

    @Override
    public String[] apis() {
        return new String[]{"shareAppMessage"};
    }

    /**
     * A Function1 so it can be passed to invokeAidlServerApi; it captures the caller's inputs and
     * runs against the channel it is given.
     */
    class ShareAidlAction implements Function1<IpcChannel, Object> {
        private final FinAppHomeActivity activity;
        private final FinAppInfo appInfo;
        private final JSONObject params;
        private final ICallback callback;
        private final Bitmap bitmap;

        public ShareAidlAction(FinAppHomeActivity activity, FinAppInfo appInfo, JSONObject params, ICallback callback, Bitmap bitmap) {
            this.activity = activity;
            this.appInfo = appInfo;
            this.params = params;
            this.callback = callback;
            this.bitmap = bitmap;
        }

        @Override
        public Object invoke(IpcChannel ipcChannel) {
            try {
                JSONObject param = new JSONObject();
                try {
                    param.put("appTitle", appInfo.getAppTitle());
                    param.put("appAvatar", appInfo.getAppAvatar());
                    param.put("appId", appInfo.getAppId());
                    param.put("appType", appInfo.getAppType());
                    param.put("userId", appInfo.getUserId());
                    param.put("cryptInfo", appInfo.getCryptInfo());
                    param.put("params", params);

                    // wechatLoginInfo is always sent as an object, left empty when the app has no
                    // such info.
                    JSONObject jsonObject = new JSONObject();
                    WechatLoginInfo wechatLoginInfo = appInfo.getWechatLoginInfo();
                    if (wechatLoginInfo != null) {
                        jsonObject.put("phoneUrl", wechatLoginInfo.getPhoneUrl());
                        jsonObject.put("profileUrl", wechatLoginInfo.getProfileUrl());
                        jsonObject.put("wechatOriginId", wechatLoginInfo.getWechatOriginId());
                    }
                    param.put("wechatLoginInfo", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                    return null;
                }

                ipcChannel.shareAppMessage(param.toString(), bitmap, new ShareAidlCallback(this));
                // The caller is told of success as soon as the IPC call returns, before the host
                // answers; the host's later outcome only reaches ShareAidlCallback.
                callback.onSuccess(null);
            } catch (RemoteException e) {
                // A RemoteException from the channel turns into onFail for the caller.
                e.printStackTrace();
                callback.onFail();
            }

            // The Function1 result carries nothing.
            return null;
        }

        /**
         * Receives the host's answer to the share request; none of its branches touch the caller's
         * callback.
         */
        class ShareAidlCallback extends IpcRequest.Callback {
            private final ShareAidlAction action;

            public ShareAidlCallback(ShareAidlAction action) {
                this.action = action;
            }

            @Override
            public void onSuccess(String result) {
                // Only a successful share is recorded, using the activity and app info captured in
                // the action.
                reportShareEvent(action.activity, action.appInfo);
                moveTaskToFront();
            }

            @Override
            public void onFailure(int code, String msg) {
                moveTaskToFront();
            }

            @Override
            public void onCancel() {
                moveTaskToFront();
            }

            /**
             * Every outcome, success, failure or cancel, brings the applet's task back to the
             * front.
             */
            private void moveTaskToFront() {
                action.activity.moveTaskToFront();
            }
        }
    }
}

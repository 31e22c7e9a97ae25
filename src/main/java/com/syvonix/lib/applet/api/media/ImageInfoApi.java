package com.syvonix.lib.applet.api.media;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.manager.cache.AppletCacheManager;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.AssetUtil;
import com.syvonix.lib.applet.utils.IOUtils;
import com.syvonix.lib.applet.utils.NameUtils;
import com.syvonix.lib.applet.utils.RefererUtils;
import com.syvonix.lib.applet.utils.ResponseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfoApi extends BaseApi {
    /**
     * Resolved once, at construction, from the app config; downloaded images are written here
     * under "tmp_" names.
     */
    private final String tempDir;
    private final ApiListener apiHost;

    public ImageInfoApi(Context context, ApiListener apiHost) {
        super(context);
        // Reads the config from the apiHost parameter before the field is assigned, so apiHost
        // must be non-null.
        tempDir = AppletTempDirProvider.createByAppConfig(context, apiHost.getAppConfig()).getDirForWrite().getAbsolutePath();
        this.apiHost = apiHost;
    }

    @Override
    public void invoke(String event, final JSONObject param, final ICallback callback) {
        // optString yields "" for a missing key, so an absent src takes the same early failure as
        // an empty one.
        String src = param.optString("src");
        if (TextUtils.isEmpty(src)) {
            callback.onFail();
            return;
        }
        if (URLUtil.isNetworkUrl(src)) {
            downloadImage(src, callback);
        } else if (src.startsWith("finfile://")) {
            String filePath = AbsAppletDirProvider.convertFinFilePath(getContext(), apiHost.getAppConfig(), src);
            File file = new File(filePath);
            // A src with any ".." segment is reported as not found even when the resolved file
            // exists, with the same errMsg as a genuinely missing file.
            if (hasParentSegment(src) || !file.exists()) {
                try {
                    callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeFile returns no bitmap and only fills outWidth,
            // outHeight and outMimeType; a file that cannot be decoded leaves width and height at
            // -1 and the type as "".
            options.inJustDecodeBounds = true; //只解析图片边沿，获取宽高
            BitmapFactory.decodeFile(filePath, options);

            try {
                JSONObject result = new JSONObject();
                result.put("width", options.outWidth);
                result.put("height", options.outHeight);
                // The caller's src is echoed unchanged, not the resolved file path.
                result.put("path", src);
                result.put("orientation", getOrientation(filePath));
                result.put("type", getMimeSubtype(options.outMimeType));
                callback.onSuccess(result);
            } catch (JSONException e) {
                FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                callback.onFail();
            }
        } else {
            // Any other src is treated as a path inside the applet's resources.
            boolean leavesBase = hasParentSegment(src);
            File resourceFile = apiHost.getAppConfig().getMiniAppResourcePath(getContext(), src);
            // Only for a local applet, a resource missing on disk is extracted from assets and
            // then re-checked below; a ".." path is never handed to the extraction.
            if (!leavesBase && !resourceFile.exists() && AppletCacheManager.isLocalApplet(apiHost.getAppContext().getAppId())) {
                resourceFile = AssetUtil.extractAssetFile(getContext(), new File(src).getAbsolutePath(), apiHost.getAppConfig());
            }

            if (leavesBase || !resourceFile.exists()) {
                try {
                    callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; //只解析图片边沿，获取宽高
            BitmapFactory.decodeFile(resourceFile.getAbsolutePath(), options);

            try {
                JSONObject result = new JSONObject();
                result.put("width", options.outWidth);
                result.put("height", options.outHeight);
                result.put("path", src);
                result.put("orientation", getOrientation(resourceFile.getAbsolutePath()));
                result.put("type", getMimeSubtype(options.outMimeType));
                callback.onSuccess(result);
            } catch (JSONException e) {
                FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                callback.onFail();
            }
        }
    }

    private void downloadImage(final String url, final ICallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        try {
            // Referer is best effort: if the context is not a FinAppHomeActivity or building the
            // value throws, the request is sent without it.
            builder.addHeader("Referer", RefererUtils.getReferer(((FinAppHomeActivity) getContext()).getMFinAppInfo()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Request request = builder.build();
        apiHost.getAppContext().getOkHttpUtil().enqueue(request, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                FileOutputStream fos = null;
                File tmpImage = null;
                try {
                    // Name is "tmp_" plus a name derived from the URL plus a suffix taken from the
                    // response.
                    tmpImage = new File(tempDir, "tmp_" + NameUtils.getName(url) + ResponseUtils.getFileSuffix(response));
                    if (!tmpImage.getParentFile().exists()) {
                        tmpImage.getParentFile().mkdirs();
                    }

                    is = response.body().byteStream();
                    // isSuccessful covers codes 200–299; throwing sends control to the catch,
                    // which deletes any file already at tmpImage, so an older file of the same
                    // name cannot pass the existence check as a result.
                    if (!response.isSuccessful()) {
                        // an error page is no image
                        throw new IOException("HTTP " + response.code());
                    }
                    fos = new FileOutputStream(tmpImage);
                    byte[] buf = new byte[1024 * 4];
                    int len;
                    // read returns -1 at end of stream; the body is copied in 4 KB chunks.
                    while ((len = is.read(buf)) >= 0) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                } catch (IOException e) {
                    // a partly written file is removed, so the check below reports a failure
                    if (null != tmpImage && tmpImage.exists()) {
                        tmpImage.delete();
                    }
                } finally {
                    IOUtils.closeQuietly(is, fos);
                }

                // tmpImage keeps its path even after deletion; whether the file exists is what
                // decides success below.
                final File imageFile = tmpImage;
                final String absolutePath = imageFile.getAbsolutePath();

                // Decoding and the callback run in a Runnable posted to HANDLER rather than on
                // OkHttp's callback thread.
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageFile.exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true; //只解析图片边沿，获取宽高
                            BitmapFactory.decodeFile(absolutePath, options);

                            JSONObject result = new JSONObject();
                            try {
                                result.put("width", options.outWidth);
                                result.put("height", options.outHeight);
                                result.put("path", "finfile://" + imageFile.getName());
                                result.put("orientation", getOrientation(absolutePath));
                                result.put("type", getMimeSubtype(options.outMimeType));
                                callback.onSuccess(result);
                                return;
                            } catch (JSONException e) {
                                FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                            }
                        }

                        // Reached when the download left no file or the result could not be
                        // assembled.
                        callback.onFail();
                    }
                });
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                // Network-level failure is also delivered through HANDLER, so the callback is
                // always invoked from there on this path.
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail();
                    }
                });
            }
        });
    }

    /**
     * Maps the EXIF orientation tag to a direction word; e.g. ORIENTATION_ROTATE_90 gives "right".
     * An unreadable file or missing tag stays UNDEFINED and yields "up".
     */
    private String getOrientation(String path) {
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return "down";
            case ExifInterface.ORIENTATION_ROTATE_90:
                return "right";
            case ExifInterface.ORIENTATION_ROTATE_270:
                return "left";
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return "up-mirrored";
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return "down-mirrored";
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return "left-mirrored";
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return "right-mirrored";
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                return "up";
        }
    }

    /**
     * Splits on both / and \ and matches whole segments only: "a/../b" and "a\\..\\b" give true,
     * "a..b/c" and ".../x" give false.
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
     * Returns the part after the first "/": "image/jpeg" gives "jpeg"; null, empty or slash-less
     * input gives "".
     */
    private String getMimeSubtype(String mime) {
        String mimeSubtype = "";
        if ((null == mime) || mime.isEmpty()) {
            return mimeSubtype;
        }

        int index = mime.indexOf("/");
        if (-1 != index) {
            mimeSubtype = mime.substring(index + 1);
        }
        return mimeSubtype;
    }

    @Override
    public String[] apis() {
        // The single event routed here; invoke does not check the event name.
        return new String[]{"getImageInfo"};
    }
}

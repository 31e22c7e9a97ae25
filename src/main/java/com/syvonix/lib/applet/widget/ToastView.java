/*
 * Shows a toast overlay inflated from a layout: a text line plus a spinner, a built-in icon, or a
 * bitmap decoded from a file. Every public show path funnels into the private show. That method
 * sizes the text, applies the touch mask, picks the graphic through setImage and setIcon, and
 * posts the shared hide runnable on the handler. Each show or hide first cancels that pending
 * runnable, so only the latest timer can hide the view. The spinner's visibility doubles as the
 * loading state that hideWithoutConflict reads.
 */
package com.syvonix.lib.applet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.main.FinAppContextProvider;
import com.syvonix.lib.applet.modules.ext.BitmapUtil;
import com.syvonix.lib.applet.modules.ext.DimensionUtil;
import com.syvonix.lib.applet.modules.log.FLog;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastView extends FrameLayout {

    private final static String TAG = "ToastView";

    /**
     * A single shared instance, so removeCallbacks in clearCallbacks can cancel exactly the hide
     * that show posted.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    private Handler mHandler;
    private LinearLayout mLayout;
    private ProgressBar mLoading;
    private TextView mText;
    private ImageView mImage;

    public ToastView(Context context) {
        super(context);
        init(context);
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        setVisibility(GONE);
        inflate(context, R.layout.fin_applet_toast_view, this);
        mLayout = findViewById(R.id.toast_layout);
        mImage = findViewById(R.id.toast_image);
        mLoading = findViewById(R.id.toast_loading);
        mText = findViewById(R.id.toast_text);
        // The no-argument Handler binds to the constructing thread's Looper, so the delayed hide
        // runs on that thread.
        mHandler = new Handler();
    }

    private void changeLayout(boolean changeMin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mText.getLayoutParams();
        // Layouts with a graphic get a 120dp minimum height and a tighter bottom margin; text-only
        // layouts reset the minimum to 0 so the box wraps the text.
        if (changeMin) {
            layoutParams.topMargin = DimensionUtil.dp2px(this, 12);
            layoutParams.bottomMargin = DimensionUtil.dp2px(this, 8);
            layoutParams.leftMargin = DimensionUtil.dp2px(this, 12);
            layoutParams.rightMargin = DimensionUtil.dp2px(this, 12);
            mLayout.setMinimumHeight(DimensionUtil.dp2px(this, 120));
        } else {
            layoutParams.topMargin = DimensionUtil.dp2px(this, 14);
            layoutParams.bottomMargin = DimensionUtil.dp2px(this, 14);
            layoutParams.leftMargin = DimensionUtil.dp2px(this, 12);
            layoutParams.rightMargin = DimensionUtil.dp2px(this, 12);
            mLayout.setMinimumHeight(0);
        }
    }

    /**
     * Values other than the four keywords change nothing; the callers here only pass values
     * checked by isIcon or the literal success.
     */
    private void setIcon(String icon) {
        if ("success".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(VISIBLE);
            mImage.setImageResource(R.drawable.fin_applet_toast_success);
            changeLayout(true);
        } else if ("error".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(VISIBLE);
            mImage.setImageResource(R.drawable.fin_applet_public_toast_error);
            changeLayout(true);
        } else if ("loading".equals(icon)) {
            mLoading.setVisibility(VISIBLE);
            mImage.setVisibility(GONE);
            changeLayout(true);
        } else if ("none".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(GONE);
            changeLayout(false);
        }
    }

    private void setImage(String image, String icon) {
        if (TextUtils.isEmpty(image)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(GONE);
            changeLayout(false);
        } else {
            // A keyword in the image slot is drawn as a built-in icon; anything else is treated as
            // a file path to decode.
            if (isIcon(image)) {
                setIcon(image);
            } else {
                mLoading.setVisibility(GONE);
                Bitmap bitmap = BitmapUtil.decodeFile(new File(image), null);
                // If the file cannot be decoded, fall back to the icon argument: empty hides the
                // graphic, a keyword draws that icon, and any other text draws the success icon.
                if (bitmap == null) {
                    if (TextUtils.isEmpty(icon)) {
                        mImage.setVisibility(GONE);
                        changeLayout(false);
                    } else {
                        if (isIcon(icon)) {
                            setIcon(icon);
                        } else {
                            setIcon("success");
                        }
                    }
                } else {
                    mImage.setVisibility(VISIBLE);
                    mImage.setImageBitmap(bitmap);
                    changeLayout(true);
                }
            }
        }
    }

    private boolean isIcon(String icon) {
        return Arrays.asList("success", "error", "loading", "none").contains(icon);
    }

    private void setMask(boolean mask){
        // Returning true consumes each touch that reaches this view, so it does not pass through
        // to views behind the toast.
        if (mask) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            setOnTouchListener(null);
        }
    }

    private void show(boolean showLoading,String title, String image, String icon, Long duration, boolean mask) {
        // Cancel the previous timer first, otherwise an earlier toast's hide could fire while this
        // one is showing.
        clearCallbacks();
        double lineHeight = mText.getLineHeight();
        double glyphWidth = mText.getPaint().measureText("测");
        BigDecimal maxEms;
        // Text-only toasts get a budget of 12, toasts with a graphic 8, scaled by glyph width over
        // line height. For example, line height 60 and glyph width 40 give 8 / 1.5 = 5.33, rounded
        // up to 6 ems.
        if(!showLoading && (TextUtils.isEmpty(image) || image.equals("none")) && (TextUtils.isEmpty(icon) || icon.equals("none"))){
            maxEms = BigDecimal.valueOf(12 / (lineHeight / glyphWidth));
        }else{
            maxEms = BigDecimal.valueOf(8 / (lineHeight / glyphWidth));
        }
        mText.setMaxEms(maxEms.setScale(0, RoundingMode.UP).intValue());
        mText.setText(title);
        setMask(mask);
        // Loading ignores image, icon and duration and posts no timer, so the spinner stays until
        // a hide call.
        if (showLoading) {
            setImage("loading", null);
        } else {
            if (!TextUtils.isEmpty(icon)) {
                setImage(icon, image);
            } else {
                setImage(image, null);
            }
            // A null or negative duration posts nothing and the toast stays up; showForever passes
            // -1 for this, and 0 hides on the next handler turn.
            if (duration != null && duration >= 0) {
                mHandler.postDelayed(mRunnable, duration);
            }
        }
        setVisibility(VISIBLE);
    }

    /**
     * Reads the spinner's visibility, which keeps its last value even after the whole toast is
     * hidden.
     */
    public boolean isLoading() {
        return mLoading.getVisibility() == VISIBLE;
    }

    public void showForever(String title, String image) {
        show(false, title, image, "", -1L, false);
    }

    public void showLoading(String title, boolean mask) {
        show(true, title, null, null, null, mask);
    }

    public void showToast(String title, String image, String icon, Long duration, boolean mask) {
        show(false, title, image, icon, duration, mask);
    }

    public void clearCallbacks() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    public void hide() {
        setVisibility(GONE);
        clearCallbacks();
    }

    /**
     * Hides only when the requested kind matches the current one, so hideToast leaves an active
     * spinner up and hideLoading leaves a plain toast up.
     */
    public void hideWithoutConflict(boolean isLoading){
        boolean curIsLoading = isLoading();
        if (isLoading && curIsLoading){
            setVisibility(GONE);
            clearCallbacks();
        }else if (!isLoading && !curIsLoading){
            setVisibility(GONE);
            clearCallbacks();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        clearCallbacks();
        super.onDetachedFromWindow();
    }

    /**
     * Reads title, icon, image, duration (default 1500 ms) and mask from JSON. optString turns
     * missing keys into empty strings, while unparsable JSON leaves them null with the defaults
     * kept and only logs the error.
     */
    public void show(boolean isLoading, String json) {
        clearCallbacks();
        String title = null;
        String image = null;
        String icon = null;
        long duration = 1500L;
        boolean mask = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            title = jsonObject.optString("title");
            icon = jsonObject.optString("icon");
            image = jsonObject.optString("image");
            duration = jsonObject.optLong("duration", 1500L);
            mask = jsonObject.optBoolean("mask", false);
        } catch (Exception e) {
            FLog.e(TAG, e.getMessage());
        }
        Context context = getContext();
        String realImage = image;
        // A non-empty image is resolved to a local absolute path through the app config, but only
        // when the context can provide one.
        if (image != null && (!image.isEmpty()) && context instanceof FinAppContextProvider) {
            realImage = ((FinAppContextProvider) context).getAppContext().getAppConfig()
                    .getLocalFileAbsolutePath(getContext(), image);
        }
        // The parsed icon fills the private show's image slot and the resolved path its icon slot.
        // A non-empty path therefore reaches setImage first with the icon as fallback; an empty
        // path leaves the icon alone.
        show(isLoading, title, icon, realImage, duration, mask);
    }

    /**
     * A missing type or JSON, or JSON that fails to parse, hides unconditionally; with noConflict
     * set only hideLoading and hideToast act, and any other type does nothing.
     */
    public void hide(String type, String json) {
        if (json != null && type != null) {
            try {
                JSONObject param = new JSONObject(json);
                boolean noConflict = param.optBoolean("noConflict");
                if (noConflict) {
                    if (TextUtils.equals(type, "hideLoading")) {
                        hideWithoutConflict(true);
                    } else if (TextUtils.equals(type,"hideToast")) {
                        hideWithoutConflict(false);
                    }
                } else {
                    hide();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                hide();
            }
        } else {
            hide();
        }
    }
}

/*
 * Fills a cover with an image from a network url, an absolute path or a path relative to the
 * applet. applyParams starts an asynchronous load; the callback reads the file, decodes it if
 * needed, and then switches to the UI thread to update the view. GIFs are detected from the file
 * bytes and animated, other files are decoded as bitmaps, and a failed load collapses the image to
 * zero size. Each outcome reports its pixel size to the owning CoverContainer.
 */
package com.syvonix.lib.applet.page.cover

import android.content.Context
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.gif.view.GifImageView
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.modules.ext.BitmapUtil
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.FileDigest
import com.syvonix.lib.applet.utils.PathUtils
import java.io.File

internal class ImageCoverAdapter(context: Context, private val coverImage: CoverContainer)
    : CoverView(context, coverImage, coverImage) {

    /**
     * Created on first use by attachContent; FIT_XY stretches the image to the cover's bounds
     * without keeping the aspect ratio.
     */
    private val imageView: GifImageView by lazy {
        GifImageView(context).also {
            it.scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    /**
     * Requires the context to implement FinAppContextProvider; otherwise the first relative url
     * throws ClassCastException.
     */
    private val appConfig: AppConfig by lazy {
        (context as FinAppContextProvider).appContext.appConfig
    }

    override fun attachContent(contentView: FrameLayout) {
        contentView.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun applyParams(coverParams: CoverParams) {
        val url = iCover.coverParams.url
        if (url != null) {
            // Network urls and absolute paths are used as given; anything else is resolved through
            // the app config.
            val absoluteUrl = if (URLUtil.isNetworkUrl(url) || PathUtils.isAbsolutePath(url)) {
                url
            } else {
                appConfig.getLocalFileAbsolutePath(context, url)
            }

            // A load for an url the cover no longer shows changes nothing.
            ImageLoader.get(context).load(absoluteUrl, true, object : FileCallback {
                override fun onLoadSuccess(r: File) {
                    FLog.d(TAG, "onLoadSuccess $absoluteUrl")
                    val buffer = FileDigest.readFileBytes(r)
                    if (FileDigest.isGif(buffer)) {
                        context.runOnUiThread {
                            // The check uses the raw url captured at the start of the load, not
                            // absoluteUrl.
                            if (iCover.coverParams.url != url) return@runOnUiThread
                            setImageSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            imageView.setImageBitmap(null)
                            imageView.setGif(buffer)
                            imageView.startAnimation()
                            coverImage.notifySizeChanged(imageView.getGifWidth(), imageView.getGifHeight())
                        }
                    } else {
                        try {
                            // Decoding runs before the switch to the UI thread. A decode error is
                            // only printed, so the previous image and reported size stay in place.
                            val bitmap = BitmapUtil.decodeFile(r, null)
                            context.runOnUiThread {
                                if (iCover.coverParams.url != url) return@runOnUiThread
                                setImageSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                imageView.stopAnimation()
                                imageView.setImageBitmap(bitmap)
                                coverImage.notifySizeChanged(
                                    NumberUtils.nonNull(bitmap?.width).toInt(),
                                    NumberUtils.nonNull(bitmap?.height).toInt()
                                )
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                }

                override fun onLoadFailure() {
                    FLog.d(TAG, "onLoadFailure $absoluteUrl")
                    context.runOnUiThread {
                        if (iCover.coverParams.url != url) return@runOnUiThread
                        // On failure the image shrinks to 0x0 and the listener is told 0, 0.
                        setImageSize(0, 0)
                        imageView.setImageBitmap(null)
                        imageView.stopAnimation()
                        coverImage.notifySizeChanged(0, 0)
                    }
                }
            })
        }
    }

    /**
     * Only changes the existing layout params without calling requestLayout. imageView must
     * already be added by attachContent, or layoutParams is null.
     */
    private fun setImageSize(width: Int, height: Int) {
        val layoutParams = imageView.layoutParams
        layoutParams.width = width
        layoutParams.height = height
    }

    companion object {
        private const val TAG = "CoverImageAdapter"
    }

}

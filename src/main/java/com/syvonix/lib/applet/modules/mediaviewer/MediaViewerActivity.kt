/*
 * A full-screen image viewer built on a single ImageView. The list and the start index come in the
 * intent. The index is the only state, and it survives recreation through the saved bundle. Each
 * tap moves the index forward and redraws, or finishes once past the end.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import com.syvonix.lib.applet.modules.imageloader.loadImage

/**
 * Shows a list of images full screen, starting at one of them; a tap shows the next, and after
 * the last one the viewer closes.
 */
class MediaViewerActivity : Activity() {

    private lateinit var items: List<MediaViewerData>
    private var index = 0
    private lateinit var imageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        items = intent.getSerializableExtra(EXTRA_DATA) as? ArrayList<MediaViewerData> ?: arrayListOf()
        // A saved index takes priority over the intent's, so recreation keeps the current image.
        index = savedInstanceState?.getInt(EXTRA_INDEX) ?: intent.getIntExtra(EXTRA_INDEX, 0)
        imageView = ImageView(this).apply {
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // With three items at index 2, a tap makes the index 3 and finishes.
            setOnClickListener { if (++index < items.size) show() else finish() }
        }
        setContentView(imageView)
        if (items.isEmpty()) finish() else show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_INDEX, index)
    }

    /** The item at index: a video by its poster. */
    private fun show() {
        // coerceIn keeps an out-of-range start index on the nearest item, but index itself is left
        // unchanged.
        val item = items[index.coerceIn(0, items.size - 1)]
        val source = if (item.type == 1) item.url else item.poster
        // Clearing first stops the previous image from showing while a new one loads, or when
        // there is no source.
        imageView.setImageDrawable(null)
        when {
            source.isNullOrEmpty() -> Unit
            source.startsWith("content://") -> imageView.setImageURI(Uri.parse(source))
            else -> loadImage(imageView, source)
        }
    }

    companion object {
        private const val EXTRA_DATA = "data"
        private const val EXTRA_INDEX = "index"
        private const val EXTRA_STORE_DIR = "storeDir"

        /**
         * Shows data from item index; storeDir is the applet's store folder.
         */
        @JvmStatic
        fun start(context: Context, data: ArrayList<MediaViewerData>, index: Int, options: Bundle?, storeDir: String) {
            val intent = Intent(context, MediaViewerActivity::class.java)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_INDEX, index)
                .putExtra(EXTRA_STORE_DIR, storeDir)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, options)
        }
    }
}

/*
 * A multitype binder for the feedback image grid. It inflates the cell layout and fills it from an
 * ImageItem. Taps on the image or its delete button go to the two callbacks the owner supplies.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.drakeet.multitype.ItemViewBinder

/**
 * Shows an image cell: the image with its delete button, or the add cell.
 */
class ImageItemAdapter(
    private val context: Context,
    private val onItemClick: (ImageItem) -> Unit,
    private val onDeleteBtnClick: (ImageItem) -> Unit
) : ItemViewBinder<ImageItem, ImageItemAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.iv_image)
        val delete: ImageView = view.findViewById(R.id.iv_delete)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.fin_applet_item_feedback_image, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, item: ImageItem) {
        // Holders are reused between cells, so both branches set the image and the delete button's
        // visibility.
        if (item.isAdded) {
            // loadImage sets the bitmap later, after decoding it off the main thread.
            context.loadImage(holder.image, item.path)
            holder.delete.visibility = View.VISIBLE
        } else {
            holder.image.setImageResource(android.R.drawable.ic_input_add)
            holder.delete.visibility = View.GONE
        }
        // The listeners are set again on every bind so they capture this item, not one the holder
        // showed before.
        holder.image.setOnClickListener { onItemClick(item) }
        holder.delete.setOnClickListener { onDeleteBtnClick(item) }
    }
}

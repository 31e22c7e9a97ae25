// Stand-in for the repackaged MultiType library's adapter, which no registry serves under this
// package: a RecyclerView adapter that shows each item with the binder registered for its class.
package com.syvonix.lib.applet.widget.multitype

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class MultiTypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val classes = mutableListOf<Class<*>>()
    private val binders = mutableListOf<ItemViewBinder<*, *>>()

    var items: List<Any> = emptyList()

    fun <T> register(clazz: Class<T>, binder: ItemViewBinder<T, *>) {
        classes += clazz
        binders += binder
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = classes.indexOfFirst { it.isInstance(items[position]) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        binders[viewType].onCreateViewHolder(LayoutInflater.from(parent.context), parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (binders[holder.itemViewType] as ItemViewBinder<Any, RecyclerView.ViewHolder>).onBindViewHolder(holder, items[position])
    }
}

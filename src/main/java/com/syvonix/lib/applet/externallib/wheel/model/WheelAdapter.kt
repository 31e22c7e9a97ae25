/*
 * Builds on the wheel data source by turning items into display labels and finding an item's index
 * from a value. A label comes from the text formatter first, then the label provider, then
 * toString. In full-list mode, item text wraps around so the wheel can scroll endlessly. Index
 * lookup goes to a custom resolver, then to a fallback resolver, then to a linear search.
 */
package com.syvonix.lib.applet.externallib.wheel.model

import com.syvonix.lib.applet.externallib.wheel.format.TextFormatter

open class WheelAdapter<T>(initialItems: List<T>?) : WheelDataSource<T>(initialItems) {

    private var labelProvider: ((item: Any?) -> String)? = null
    private var indexResolver: IndexResolver? = null
    private var fallbackIndexResolver: ((WheelAdapter<*>, Any?) -> Int?)? = null
    private var textFormatter: TextFormatter? = null
    private var changeListener: OnChangeListener? = null
    private var currentIndex: Int = 0

    fun setTextFormatter(textFormatter: TextFormatter?) {
        this.textFormatter = textFormatter
    }

    /**
     * In full-list mode the index wraps: with a count of 5, index 7 gives 2, and -1 gives -1 % 5 =
     * -1, plus 5, which is 4. Otherwise an index out of range gives "".
     */
    open fun getItemText(index: Int): String {
        val count = getVisibleCount()
        if (count == 0) {
            return ""
        }
        return if (usingFullList) {
            var realIndex = index % count
            if (realIndex < 0) {
                realIndex += count
            }
            getLabel(getItem(realIndex))
        } else {
            if (index < 0 || index >= count) "" else getLabel(getItem(index))
        }
    }

    /**
     * Tells the change listener first, then reads the item at currentIndex. It returns null if
     * that index is invalid or the item is not a V.
     */
    fun <V> getRangeList(): V? {
        changeListener?.onChange()
        return getItemAs(currentIndex)
    }

    @Suppress("UNCHECKED_CAST")
    fun <V> getItemAs(index: Int): V? {
        return getItem(index) as? V
    }

    open fun getLabel(item: Any?): String {
        // A null result from the formatter or the provider falls through to the next source.
        textFormatter?.format(item)?.let { return it }
        labelProvider?.invoke(item)?.let { return it }
        return item?.toString() ?: ""
    }

    fun setLabelProvider(provider: ((item: Any?) -> String)?) {
        labelProvider = provider
    }

    fun setChangeListener(listener: OnChangeListener?) {
        changeListener = listener
    }

    fun setIndexResolver(resolver: IndexResolver?) {
        indexResolver = resolver
    }

    fun setFallbackIndexResolver(resolver: ((WheelAdapter<*>, Any?) -> Int?)?) {
        fallbackIndexResolver = resolver
    }

    /**
     * A set indexResolver always wins, even over a null fallback result. The usingFullList
     * parameter hides the property of the same name and is passed on as compareLabel.
     */
    fun resolveIndex(value: Any?, usingFullList: Boolean): Int {
        return when {
            indexResolver != null -> indexResolver!!.indexOf(this, value)
            fallbackIndexResolver != null -> fallbackIndexResolver!!.invoke(this, value) ?: findIndex(value, usingFullList)
            else -> findIndex(value, usingFullList)
        }
    }

    /**
     * With compareLabel the value is matched against label strings from getItemText, otherwise
     * against the items by equality. The first match wins, and -1 means there was none.
     */
    private fun findIndex(value: Any?, compareLabel: Boolean): Int {
        for (i in getVisibleItems().indices) {
            if (compareLabel) {
                if (getItemText(i) == value) {
                    return i
                }
            } else {
                if (getVisibleItems()[i] == value) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * No bounds check is made here; an invalid index only makes getRangeList return null.
     */
    fun setCurrentIndex(index: Int) {
        this.currentIndex = index
    }

    interface OnChangeListener {
        fun onChange()
    }
}

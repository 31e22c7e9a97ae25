/*
 * Keeps the wheel's items and an optional sub-range copied out of them. The full-list flag
 * overrides the range, so getItem and getVisibleItems read the whole list whenever it is set.
 * Otherwise they read the range while it is active.
 */
package com.syvonix.lib.applet.externallib.wheel.model

abstract class WheelDataSource<T>(initialItems: List<T>? = null) {
    private val items: MutableList<T> = mutableListOf()
    /**
     * Holds copies taken at setRange time, not a live view of items.
     */
    private val rangeDataList: MutableList<T> by lazy { mutableListOf<T>() }
    private var rangeActive: Boolean = false
    private var useFullList: Boolean = false

    init {
        if (initialItems != null) {
            setItems(initialItems)
        }
    }

    val itemCount: Int get() = items.size

    val usingFullList: Boolean get() = useFullList

    fun setUseFullList(useFullList: Boolean) {
        this.useFullList = useFullList
    }

    /**
     * Out-of-bounds indexes return null instead of throwing.
     */
    fun getItem(index: Int): T? {
        return if (!useFullList && rangeActive) {
            if (!isValidIndex(index, rangeDataList)) {
                null
            } else {
                rangeDataList[index]
            }
        } else {
            if (!isValidIndex(index, items)) {
                null
            } else {
                items[index]
            }
        }
    }

    /**
     * The range is not rebuilt here, so an active range keeps the items it copied before this
     * call.
     */
    fun setItems(value: List<T>) {
        items.clear()
        items.addAll(value)
    }

    /**
     * Any invalid bound turns the range off. With 10 items, setRange(2,4) copies items 2..4, which
     * is 3 entries, while setRange(3,12) turns the range off.
     */
    fun setRange(start: Int, end: Int) {
        if (start < 0 || end < 0 || start > end || !isValidIndex(start, items) || !isValidIndex(end, items)) {
            rangeActive = false
            rangeDataList.clear()
            return
        }
        rangeActive = true
        rangeDataList.clear()
        if (start <= end) {
            for (i in start..end) {
                rangeDataList.add(items[i])
            }
        }
    }

    fun getVisibleItems(): List<T> {
        return when {
            useFullList -> items
            rangeActive -> rangeDataList
            else -> items
        }
    }

    fun getVisibleCount(): Int {
        return getVisibleItems().size
    }

    fun isValidIndex(index: Int, dataList: List<T>): Boolean {
        if (dataList.isEmpty()) {
            return false
        }
        return index >= 0 && index < dataList.size
    }
}

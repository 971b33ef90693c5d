package com.obvelor.ui

import com.obvelor.QueueItem

/** Key lambda for the queue list: maps an index to `key(index, item)`. */
internal class ItemsIndexedKey(
    private val key: (Int, QueueItem) -> Any,
    private val items: List<QueueItem>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

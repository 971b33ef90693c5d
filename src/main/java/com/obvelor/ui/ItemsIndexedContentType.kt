package com.obvelor.ui

import com.obvelor.QueueItem

/** Content-type lambda for the queue list; every row has the same (null) content type. */
internal class ItemsIndexedContentType(
    private val items: List<QueueItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check, matching the key lambda.
        items[index]
        return null
    }
}

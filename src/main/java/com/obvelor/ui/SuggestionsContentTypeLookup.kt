package com.obvelor.ui

/** Per-item content type lookup for LazyColumn. */
internal class SuggestionsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside the items list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

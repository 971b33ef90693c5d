package com.obvelor.ui

/** Per-item content type lookup for LazyColumn. */
internal class ResultsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

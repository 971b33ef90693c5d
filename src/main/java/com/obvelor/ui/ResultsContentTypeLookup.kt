package com.obvelor.ui

/** Per-item content type lookup for LazyColumn. */
internal class ResultsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

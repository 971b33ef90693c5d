package com.obvelor.ui

/** Singleton function used as Compose's default null content type. */
internal object ResultsNullContentType : (Any?) -> Any? {
    /**
     * Returns null for all items, making every result row share one type.
     */
    override fun invoke(item: Any?): Any? = null
}

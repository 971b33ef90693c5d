package com.obvelor.ui

/** Singleton function used as Compose's default null content type. */
internal object SuggestionsNullContentType : (Any?) -> Any? {
    /**
     * Every item shares the null type, so any composition can be reused.
     */
    override fun invoke(item: Any?): Any? = null
}

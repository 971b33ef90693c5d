package com.obvelor.ui

/** Per-item key lookup for LazyColumn's keyed item contract. */
internal class SuggestionsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key must differ per item, because LazyColumn rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

package com.obvelor.ui

/** Per-item key lookup for LazyColumn's keyed item contract. */
internal class ResultsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Keys must be unique across results, otherwise LazyColumn throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

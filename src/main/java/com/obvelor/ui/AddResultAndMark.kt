package com.obvelor.ui

import androidx.compose.runtime.MutableState

import com.obvelor.Party
import com.obvelor.host.SearchResult
import com.obvelor.host.toQueueItem

/** Small callable that queues a result and marks that URL as added. */
internal class AddResultAndMark(
    private val result: SearchResult,
    private val added: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        Party.host?.add(listOf(result.toQueueItem()), false)
        // A new set is assigned so Compose observes the change. The URL is marked even when no
        // host exists, and re-adding it leaves the set unchanged.
        added.value = added.value + result.url
    }
}

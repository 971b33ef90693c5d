package com.obvelor.ui

import com.obvelor.Party
import com.obvelor.host.SearchResult
import com.obvelor.host.toQueueItem

/** Small callable that queues a result and then calls onClose. */
internal class AddResultAndClose(
    private val result: SearchResult,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // With no host, nothing is queued, yet onClose still runs afterwards.
        Party.host?.add(listOf(result.toQueueItem()), true)
        onClose()
    }
}

package com.obvelor.ui

import com.obvelor.Party
import com.obvelor.host.SearchResult

/** Small callable that queues a result and then calls onClose. */
private class AddResultAndClose(
    private val result: SearchResult,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // With no host, nothing is queued, yet onClose still runs afterwards.
        Party.host?.add(listOf(result.toItem()), true)
        onClose()
    }
}

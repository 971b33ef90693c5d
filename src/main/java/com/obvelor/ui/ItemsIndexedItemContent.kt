/*
 * Draws one queue row for the track at index. It works out whether that row is current and whether
 * playback is active from the shared party state. Its click handlers act through Party.host, so
 * they do nothing when host is null.
 */
package com.obvelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.obvelor.Party
import com.obvelor.PartyState
import com.obvelor.QueueItem

/** Item content for the queue list: one [QueueRow] per queued track. */
@Composable
internal fun LazyItemScope.ItemsIndexedItemContent(
    items: List<QueueItem>,
    isHost: Boolean,
    stateDelegate: State<PartyState>,
    index: Int,
) {
    val item = items[index]
    val isCurrent = index == stateDelegate.value.index
    // A track counts as playing only when playback is on and not loading.
    val isPlaying = stateDelegate.value.playing && !stateDelegate.value.loading
    // Keyed on index because playIndex and remove take a queue position rather than an item.
    val onPlay = remember<() -> Unit>(index) {
        { Party.host?.playIndex(index) }
    }
    val onRemove = remember<() -> Unit>(index) {
        { Party.host?.remove(index) }
    }
    QueueRow(
        item,
        isCurrent,
        isPlaying,
        isHost,
        onPlay,
        onRemove,
    )
}

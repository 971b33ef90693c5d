package com.obvelor.host

import com.obvelor.QueueItem
import com.obvelor.Source
import java.util.UUID

/**
 * A new random id each call, so converting twice gives two queue items.
 */
fun SearchResult.toQueueItem(auto: Boolean = false): QueueItem = QueueItem(
    id = UUID.randomUUID().toString(),
    title = title,
    artist = artist,
    durationMs = durationSec * 1000,
    thumb = thumb,
    source = Source.YouTubeVideo(url),
    auto = auto,
)

package com.obvelor

/** An entry in the party queue. */
data class QueueItem(
    val id: String,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val thumb: String?,
    val source: Source,
    val auto: Boolean = false,
)

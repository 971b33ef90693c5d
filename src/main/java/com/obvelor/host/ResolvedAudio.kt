package com.obvelor.host

/** One resolved audio stream. */
data class ResolvedAudio(
    val url: String,
    val mime: String,
    val bitrate: Int,
    val durationSec: Long,
)

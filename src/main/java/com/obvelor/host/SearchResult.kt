/*
 * One search hit: video URL, title, uploader, length in seconds, optional thumbnail.
 */
package com.obvelor.host

data class SearchResult(
    val url: String,
    val title: String,
    val artist: String,
    val durationSec: Long,
    val thumb: String?,
)

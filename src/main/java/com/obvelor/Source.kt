package com.obvelor

/** Where a queued track's audio comes from. */
sealed class Source {
    /** A YouTube video, by its watch URL. */
    data class YouTubeVideo(val url: String) : Source()

    /** A file on this phone, by its content URI (as a string). */
    data class Local(val uri: String) : Source()
}

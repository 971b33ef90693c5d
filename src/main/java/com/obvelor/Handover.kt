package com.obvelor

import org.json.JSONArray
import org.json.JSONObject

/**
 * A snapshot of a running party, used to hand the host role to another
 * device. It captures the queue (YouTube tracks only) plus the playback
 * position, so the new host can carry on from there.
 */
data class Handover(
    val partyName: String,
    val queue: List<QueueItem>,
    val index: Int,        // -1 = nothing playing
    val posMs: Long,
    val playing: Boolean,
    val autoplay: Boolean,
) {
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("partyName", partyName)
        val q = JSONArray()
        for (item in queue) {
            q.put(JSONObject().apply {
                put("id", item.id); put("title", item.title); put("artist", item.artist)
                // A null thumb is written as "", and fromJson turns "" back into null.
                put("durationMs", item.durationMs); put("thumb", item.thumb ?: ""); put("auto", item.auto)
                // Every queue item must carry a YouTubeVideo source, or this cast throws; build()
                // only keeps such items.
                put("url", (item.source as Source.YouTubeVideo).url)
            })
        }
        obj.put("queue", q)
        obj.put("index", index)
        obj.put("posMs", posMs)
        obj.put("playing", playing)
        obj.put("autoplay", autoplay)
        return obj.toString()
    }

    companion object {
        /**
         * Builds a handover from the current host playback. Only YouTube tracks
         * travel with the party; device-local files stay on the phone that
         * added them, so they're left out of the queue and out of the new host's
         * now-playing.
         */
        fun build(partyName: String, queue: List<QueueItem>, index: Int, posMs: Long, playing: Boolean, autoplay: Boolean): Handover {
            // Keeps each YouTube item's original position so the current index can be remapped.
            // Example: queue [Y0, L1, Y2, Y3] becomes [Y0, Y2, Y3]; original index 2 maps to 1.
            val youTubeItems = queue.withIndex().filter { it.value.source is Source.YouTubeVideo }

            val current = queue.getOrNull(index)
            val newIndex: Int
            val newPos: Long
            val newPlaying: Boolean
            // An out-of-range index, including -1, means nothing is playing; posMs passes through
            // unchanged.
            if (current == null) {
                newIndex = -1; newPos = posMs; newPlaying = false
            } else {
                if (current.source is Source.YouTubeVideo) {
                    newIndex = youTubeItems.indexOfFirst { it.index == index }
                    newPos = posMs
                    newPlaying = playing
                } else {
                    // The current track is local, so the new host starts the next YouTube track
                    // from zero. If none follows, the index is -1 and playback stops.
                    newIndex = youTubeItems.indexOfFirst { it.index > index }
                    newPos = 0L
                    newPlaying = playing && newIndex >= 0
                }
            }
            return Handover(partyName, youTubeItems.map { it.value }, newIndex, newPos, newPlaying, autoplay)
        }

        /**
         * id, title and url are required and throw if absent. Other fields fall back: a missing
         * index gives -1, and a missing autoplay gives true.
         */
        fun fromJson(s: String): Handover {
            val o = JSONObject(s)
            val q = o.getJSONArray("queue")
            val name = o.optString("partyName")
            return Handover(
                partyName = name,
                queue = (0 until q.length()).map { i ->
                    val item = q.getJSONObject(i)
                    QueueItem(
                        id = item.getString("id"),
                        title = item.getString("title"),
                        artist = item.optString("artist"),
                        durationMs = item.optLong("durationMs"),
                        thumb = item.optString("thumb").ifEmpty { null },
                        source = Source.YouTubeVideo(item.getString("url")),
                        auto = item.optBoolean("auto"),
                    )
                },
                index = o.optInt("index", -1),
                posMs = o.optLong("posMs"),
                playing = o.optBoolean("playing"),
                autoplay = o.optBoolean("autoplay", true),
            )
        }
    }
}

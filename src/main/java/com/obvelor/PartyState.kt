/*
 * Holds one immutable snapshot of a party's queue, playback and listeners, turned to JSON text by
 * toJson and back by fromJson. Playback position is stored as posMs taken at host time atHostNs,
 * and positionMsAt extrapolates it to a later host time. Item sources are not written to JSON, so
 * decoded items carry Source.Local("") instead of the original source.
 */
package com.obvelor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class PartyState(
    val partyName: String = "",
    val queue: List<QueueItem> = emptyList(),
    val index: Int = -1,
    val playing: Boolean = false,
    val loading: Boolean = false,
    val posMs: Long = 0,
    val atHostNs: Long = 0,
    val durationMs: Long = 0,
    val listeners: List<String> = emptyList(),
    val error: String? = null,
    val autoplay: Boolean = true,
) {
    /**
     * Null when index is -1 or past the end of the queue.
     */
    val current: QueueItem? get() = queue.getOrNull(index)

    /**
     * Example: posMs 1000, atHostNs 5_000_000_000 and hostNow 7_500_000_000 give 1000 + 2500 =
     * 3500 ms, capped at durationMs when it is positive. Paused, loading, or a hostNow before the
     * anchor returns posMs unchanged.
     */
    fun positionMsAt(hostNow: Long): Long {
        if (!playing || loading || hostNow < atHostNs) return posMs
        val advanced = posMs + (hostNow - atHostNs) / 1_000_000
        return if (durationMs > 0) advanced.coerceAtMost(durationMs) else advanced
    }

    fun toJson(): String = JSONObject().apply {
        put("partyName", partyName)
        put("queue", JSONArray().apply {
            queue.forEach {
                put(JSONObject().apply {
                    put("id", it.id)
                    put("title", it.title)
                    put("artist", it.artist)
                    put("durationMs", it.durationMs)
                    // Null is written as an empty string, and fromJson turns an empty string back
                    // into null.
                    put("thumb", it.thumb ?: "")
                    put("auto", it.auto)
                })
            }
        })
        put("index", index)
        put("playing", playing)
        put("loading", loading)
        put("posMs", posMs)
        put("atHostNs", atHostNs)
        put("durationMs", durationMs)
        put("listeners", JSONArray(listeners))
        // Same empty-string encoding as thumb, so an empty error message reads back as null.
        put("error", error ?: "")
        put("autoplay", autoplay)
    }.toString()

    companion object {
        // Throws when the text is not JSON, when the queue or listeners array is missing, or when
        // an item lacks id or title; every other field falls back to a default.
        @Throws(JSONException::class)
        fun fromJson(s: String): PartyState {
            val j = JSONObject(s)
            val q = j.getJSONArray("queue")
            val l = j.getJSONArray("listeners")
            return PartyState(
                partyName = j.optString("partyName"),
                queue = (0 until q.length()).map { i ->
                    val o = q.getJSONObject(i)
                    QueueItem(o.getString("id"), o.getString("title"), o.optString("artist"),
                        o.optLong("durationMs"), o.optString("thumb").ifEmpty { null },
                        Source.Local(""), o.optBoolean("auto"))
                },
                index = j.optInt("index", -1),
                playing = j.optBoolean("playing"),
                loading = j.optBoolean("loading"),
                posMs = j.optLong("posMs"),
                atHostNs = j.optLong("atHostNs"),
                durationMs = j.optLong("durationMs"),
                listeners = (0 until l.length()).map { l.getString(it) },
                error = j.optString("error").ifEmpty { null },
                autoplay = j.optBoolean("autoplay", true),
            )
        }
    }
}

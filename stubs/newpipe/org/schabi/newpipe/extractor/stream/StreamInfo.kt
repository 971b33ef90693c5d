// Stand-in for the NewPipe extractor's stream types (stubs/newpipe): a video's info, read from the stand-in
// YouTube server's /video answer.
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService

/** A video in a list. [duration] is in seconds. */
class StreamInfoItem(url: String, name: String, thumbnails: List<Image>, val uploaderName: String?, val duration: Long) :
    InfoItem(url, name, thumbnails) {
    internal companion object {
        /** From the server's {id, title, channel, duration, thumbnail} object. */
        fun fromJson(o: JSONObject) = StreamInfoItem(
            "https://www.youtube.com/watch?v=" + o.getString("id"), o.getString("title"),
            listOf(Image(o.getString("thumbnail"), 180, 320)), o.optString("channel"), o.optLong("duration"),
        )
    }
}

enum class DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS }

enum class AudioTrackType { ORIGINAL, DUBBED, DESCRIPTIVE }

/** One way to get a video's audio: [content] is its URL when [isUrl]. */
class AudioStream(
    val content: String,
    val isUrl: Boolean,
    val format: MediaFormat?,
    val averageBitrate: Int,
    val deliveryMethod: DeliveryMethod,
    val audioTrackType: AudioTrackType?,
)

/** Everything about one video. */
class StreamInfo(
    val url: String,
    val name: String,
    val uploaderName: String?,
    val duration: Long,
    val thumbnails: List<Image>,
    val relatedItems: List<InfoItem>,
    val audioStreams: List<AudioStream>,
) {
    companion object {
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val id = StreamingService.videoId(url) ?: throw IOException("Not a video link: $url")
            val o = NewPipe.fetch("/video?id=$id") as JSONObject
            val item = StreamInfoItem.fromJson(o)
            val related = o.getJSONArray("related")
            val audio = o.getJSONArray("audio")
            return StreamInfo(
                item.url, item.name, item.uploaderName, item.duration, item.thumbnails,
                (0 until related.length()).map { StreamInfoItem.fromJson(related.getJSONObject(it)) },
                (0 until audio.length()).map {
                    val a = audio.getJSONObject(it)
                    AudioStream(
                        a.getString("url"), true, MediaFormat.entries.firstOrNull { f -> f.name == a.optString("format") },
                        a.optInt("bitrate"), DeliveryMethod.valueOf(a.optString("delivery", "PROGRESSIVE_HTTP")),
                        a.optString("track").ifEmpty { null }?.let { t -> AudioTrackType.valueOf(t) },
                    )
                },
            )
        }
    }
}

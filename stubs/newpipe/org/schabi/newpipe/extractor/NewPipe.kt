// Stand-in for the NewPipe extractor library (not served by any reachable registry): the members this
// app calls, doing their work against the stand-in YouTube server of stubs/youtube over the app's own
// Downloader. The server's base URL is the system property "newpipe.youtube", by default
// http://127.0.0.1:45480.
package org.schabi.newpipe.extractor

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization

/** Holds the transport and locale the app hands in. */
object NewPipe {
    @Volatile var downloader: Downloader? = null
        private set
    @Volatile var localization: Localization? = null
        private set

    fun init(d: Downloader, l: Localization, c: ContentCountry) {
        downloader = d
        localization = l
    }

    /** Base URL of the (stand-in) YouTube server. */
    internal fun base(): String = System.getProperty("newpipe.youtube", "http://127.0.0.1:45480").trimEnd('/')

    /** GETs [path] on the server through the app's downloader and parses the JSON answer. */
    internal fun fetch(path: String): Any {
        val d = downloader ?: throw IllegalStateException("NewPipe.init was not called")
        val resp = d.get(base() + path)
        if (resp.responseCode() != 200) throw IOException("YouTube answered HTTP ${resp.responseCode()}")
        val body = resp.responseBody() ?: throw IOException("Empty answer")
        return if (body.trimStart().startsWith("[")) JSONArray(body) else JSONObject(body)
    }
}

/** The services this app knows: YouTube alone. */
object ServiceList {
    @JvmField val YouTube = StreamingService()
}

/** A video site: how its links read, and how it searches and suggests. */
class StreamingService {
    enum class LinkType { NONE, STREAM, CHANNEL, PLAYLIST }

    val searchQHFactory = org.schabi.newpipe.extractor.search.SearchQueryHandlerFactory()
    val suggestionExtractor = SuggestionExtractor()

    /** Reads a YouTube link: watch?v=, youtu.be/, shorts/ and embed/ are videos, playlist?list= a playlist. */
    fun getLinkTypeByUrl(url: String): LinkType {
        val m = LINK.find(url) ?: return LinkType.NONE
        val path = m.groupValues[2]
        return when {
            m.groupValues[1] == "youtu.be" -> if (videoId(url) != null) LinkType.STREAM else LinkType.NONE
            path.startsWith("playlist") && playlistId(url) != null -> LinkType.PLAYLIST
            videoId(url) != null -> LinkType.STREAM
            path.startsWith("channel/") || path.startsWith("@") || path.startsWith("c/") -> LinkType.CHANNEL
            else -> LinkType.NONE
        }
    }

    internal companion object {
        private val LINK = Regex("""^(?:https?://)?(?:www\.|m\.|music\.)?(youtube\.com|youtu\.be)/(\S*)$""")
        private val VIDEO = Regex("""(?:[?&]v=|youtu\.be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])""")
        private val LIST = Regex("""[?&]list=([A-Za-z0-9_-]+)""")

        fun videoId(url: String): String? = VIDEO.find(url)?.groupValues?.get(1)
        fun playlistId(url: String): String? = LIST.find(url)?.groupValues?.get(1)
    }
}

/** Completes a partly typed query. */
class SuggestionExtractor {
    fun suggestionList(query: String): List<String> {
        val arr = NewPipe.fetch("/suggest?q=" + java.net.URLEncoder.encode(query, "UTF-8")) as JSONArray
        return (0 until arr.length()).map { arr.getString(it) }
    }
}

/** One size of a thumbnail. */
class Image(val url: String, val height: Int, val width: Int)

/** Audio container formats, with their MIME types. */
enum class MediaFormat(val mimeType: String) { M4A("audio/mp4"), WEBMA("audio/webm"), WAV("audio/wav") }

/** Something a list shows: a video here. */
open class InfoItem(val url: String, val name: String, val thumbnails: List<Image>)

/** Where the next page of a list starts. */
class Page(val url: String)

/** One page of a list and the page after it, if any. */
class InfoItemsPage<T>(val items: List<T>, val nextPage: Page?) {
    fun hasNextPage(): Boolean = nextPage != null
}

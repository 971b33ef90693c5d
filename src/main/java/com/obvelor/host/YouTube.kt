package com.obvelor.host

import com.obvelor.QueueItem
import com.obvelor.Source
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * YouTube search + stream extraction via NewPipeExtractor, over OkHttp.
 */
object YouTube {

    /** Browser user agent sent with every extractor request. */
    const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:153.0) Gecko/20100101 Firefox/153.0"

    /** Shared client, also used by the extractor's downloader. */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    @Volatile private var initialized = false

    @Synchronized
    fun init() {
        // Only the first call initialises NewPipe; later calls return here.
        if (initialized) return
        val locale = Locale.getDefault()
        // An empty country falls back to "US" and an empty language to "en".
        val country = locale.country.ifEmpty { "US" }
        NewPipe.init(OkDownloader, Localization(locale.language.ifEmpty { "en" }, country), ContentCountry(country))
        initialized = true
    }

    /**
     * Run a search and return the videos found. Accepts a plain query or any
     * YouTube link; a link is expanded with [resolveLink].
     */
    fun search(query: String): List<SearchResult> {
        init()
        val text = query.trim()
        // A link skips the search; resolveLink throws for links that are neither video nor
        // playlist.
        findUrl(text)?.let { return resolveLink(it) }
        // Only the "videos" content filter, with no sort filter.
        val qh = ServiceList.YouTube.searchQHFactory.fromQuery(text, listOf("videos"), "")
        return SearchInfo.getInfo(ServiceList.YouTube, qh).relatedItems
            .filterIsInstance<StreamInfoItem>().filter { it.duration > 0 }.map { it.toResult() }
    }

    /** Extract the first YouTube URL found within a block of text, or null. */
    fun findUrl(text: String): String? {
        // Scheme and subdomain are optional, and the match runs to the next whitespace, so
        // trailing punctuation stays in the URL.
        val m = Regex("""(https?://)?(www\.|m\.|music\.)?(youtube\.com|youtu\.be)/\S+""").find(text) ?: return null
        val url = m.value
        return if (url.startsWith("http")) url else "https://$url"
    }

    /**
     * Expand a YouTube video or playlist URL into results. A playlist yields its
     * entries (one page at a time, up to [max]); a single video yields itself.
     * Other links throw.
     */
    fun resolveLink(url: String, max: Int = 200): List<SearchResult> {
        init() // idempotent
        return when (ServiceList.YouTube.getLinkTypeByUrl(url)) {
            StreamingService.LinkType.STREAM -> listOf(
                StreamInfo.getInfo(ServiceList.YouTube, url).let {
                    SearchResult(it.url, it.name, it.uploaderName ?: "", it.duration, bestThumb(it.thumbnails))
                },
            )
            StreamingService.LinkType.PLAYLIST -> {
                val info = PlaylistInfo.getInfo(ServiceList.YouTube, url)
                val collected = info.relatedItems.toMutableList()
                var page = info.nextPage
                // A page can push the list past max, and later entries with no positive duration
                // are dropped, so the result can hold fewer than max items.
                while (page != null && collected.size < max) {
                    val more = PlaylistInfo.getMoreItems(ServiceList.YouTube, url, page)
                    collected.addAll(more.items)
                    page = if (more.hasNextPage()) more.nextPage else null
                }
                collected.filter { it.duration > 0 }.take(max).map { it.toResult() }
            }
            else -> error("That link isn't a YouTube video or playlist")
        }
    }

    /** Up to 8 autocomplete suggestions for a partial query. Blocking; call off the main thread. */
    fun suggestions(query: String): List<String> {
        init()
        return ServiceList.YouTube.suggestionExtractor.suggestionList(query.trim()).take(8)
    }

    /**
     * One related video to keep playing when the queue empties: a related stream
     * of [videoUrl], 90s..10min long, that isn't already played ([excludeIds]) and
     * isn't a version of a song in [queueTitles]. Picking randomly among the top
     * few lets the auto-advance vary.
     */
    fun related(videoUrl: String, excludeIds: Set<String>, queueTitles: List<String> = emptyList()): SearchResult? {
        init()
        // A candidate matches a queued song when at least 60% of its words appear in it: 2 of 3
        // words is 0.67 and matches, 1 of 2 is 0.5 and does not.
        val queueSongs = queueTitles.map { titleWords(it) }
        val info = StreamInfo.getInfo(ServiceList.YouTube, videoUrl)
        // Duration bounds are inclusive seconds, 90 to 600.
        val candidates = info.relatedItems.filterIsInstance<StreamInfoItem>()
            .filter { it.duration in 90L..600L && videoId(it.url) !in excludeIds }
        // A re-upload of a queued song has a different video id, so songs are
        // matched by title-word overlap instead.
        val accepted = candidates.filter { item -> queueSongs.none { sameSong(titleWords(item.name), it) } }
        // Only the first four accepted candidates are drawn from; null when none passes the
        // filters.
        return accepted.take(4).randomOrNull()?.toResult()
    }

    /** Descriptor noise dropped before matching two titles, so e.g. "Song (Official Video)" matches "Song". */
    private val titleFiller = setOf(
        "song", "songs", "full", "video", "official", "lyrics", "lyric", "lyrical", "audio",
        "hd", "4k", "8k", "with", "the", "and", "of", "from", "feat", "ft", "music", "new",
        "movie", "film", "version", "a", "in",
    )

    /** Diacritic- and case-folded word set of a title, minus descriptor noise; used to match versions of a song. */
    internal fun titleWords(t: String): Set<String> =
        t.lowercase().let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{Mn}+"), "")
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() && it !in titleFiller }
            .toSet()

    /** True if [candidate] shares most of its words with a song already in the queue ([queued]). */
    internal fun sameSong(candidate: Set<String>, queued: Set<String>): Boolean =
        candidate.isNotEmpty() && candidate.count { it in queued }.toDouble() / candidate.size >= 0.6

    /** Pull the 11-char video id out of a watch/shorts/embed/youtu.be url, or null. */
    fun videoId(url: String): String? =
        Regex("""(?:v=|youtu\.be/|shorts/|embed/)([A-Za-z0-9_-]{11})""").find(url)?.groupValues?.get(1)

    private fun StreamInfoItem.toResult(): SearchResult =
        SearchResult(url, name, uploaderName ?: "", duration, bestThumb(thumbnails))

    /**
     * Resolve [videoUrl] to a direct, progressive audio stream URL. Results are
     * cached for an hour unless [forceFresh] is set.
     */
    fun resolveAudio(videoUrl: String, forceFresh: Boolean = false): ResolvedAudio {
        init()
        val now = System.currentTimeMillis()
        if (!forceFresh) {
            // A cached URL is reused while younger than STABLE: fetched 59 minutes ago it is
            // returned, at 60 minutes it is fetched again.
            resolved[videoUrl]?.let { (cached, at) -> if (now - at < STABLE) return cached }
        }
        val info = StreamInfo.getInfo(ServiceList.YouTube, videoUrl)

        // Progressive streams of the original audio track; if there are none,
        // any progressive stream is better than an error.
        val original = info.audioStreams.filter {
            it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP &&
                (it.audioTrackType == null || it.audioTrackType == AudioTrackType.ORIGINAL)
        }
        // Falls back to all progressive URL streams only when none is the original track or
        // untyped.
        val pool = original.ifEmpty {
            info.audioStreams.filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
        }
        // Prefer M4A, then the highest bitrate.
        val chosen = pool.sortedWith(compareByDescending<AudioStream> { it.format == MediaFormat.M4A }.thenByDescending { it.averageBitrate })
            .firstOrNull() ?: error("No playable audio stream found for this video")

        // A stream with no known format is labelled "audio/mp4".
        val r = ResolvedAudio(chosen.content, chosen.format?.mimeType ?: "audio/mp4", chosen.averageBitrate, info.duration)
        // The timestamp is taken before the network fetch, so the hour counts from when the
        // request started.
        resolved[videoUrl] = r to now
        return r
    }

    /** One stream URL is cached for this long before [resolveAudio] fetches it again. */
    private const val STABLE: Long = 3_600_000L

    /** Stream URLs already found, keyed by video URL, with when each was fetched. */
    private val resolved = ConcurrentHashMap<String, Pair<ResolvedAudio, Long>>()

    /** Drop a video's cached stream URL, so the next [resolveAudio] fetches it fresh. */
    fun forget(videoUrl: String) { resolved.remove(videoUrl) }

    /**
     * Picks the widest thumbnail up to 480 px; images with width 0 are skipped, then the first
     * image is used, and null only for an empty list.
     */
    private fun bestThumb(images: List<Image>): String? =
        images.filter { it.width in 1..480 }.maxByOrNull { it.width }?.url ?: images.firstOrNull()?.url

    /**
     * HTTP transport for NewPipeExtractor over the shared [http] client.
     * A 429 response is reported as a ReCaptchaException.
     */
    private object OkDownloader : org.schabi.newpipe.extractor.downloader.Downloader() {
        override fun execute(request: org.schabi.newpipe.extractor.downloader.Request): org.schabi.newpipe.extractor.downloader.Response {
            val body = request.dataToSend()?.toRequestBody()
                ?: if (request.httpMethod() == "POST") ByteArray(0).toRequestBody() else null
            val call = okhttp3.Request.Builder().method(request.httpMethod(), body).url(request.url())
                .addHeader("User-Agent", USER_AGENT)
            for ((name, values) in request.headers()) {
                // Drop the default User-Agent or any earlier value first, so the extractor's own
                // header replaces it instead of being sent twice.
                call.removeHeader(name)
                values.forEach { call.addHeader(name, it) }
            }
            // The body is read into a String inside use, before the response is closed.
            http.newCall(call.build()).execute().use { response ->
                if (response.code == 429) throw ReCaptchaException("reCaptcha challenge requested", request.url())
                return org.schabi.newpipe.extractor.downloader.Response(
                    response.code, response.message, response.headers.toMultimap(),
                    response.body?.string(), response.request.url.toString(),
                )
            }
        }
    }
}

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

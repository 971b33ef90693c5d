package com.obvelor.host

import android.content.Context
import android.net.Uri
import android.util.Log
import com.obvelor.Handover
import com.obvelor.PartyState
import com.obvelor.QueueItem
import com.obvelor.Source
import com.obvelor.audio.Chunk
import com.obvelor.audio.ChunkBuffer
import com.obvelor.audio.SyncPlayer
import com.obvelor.net.Beacon
import com.obvelor.net.ClockServer
import com.obvelor.net.Proto
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Drives a party from a stream of audio [Chunk]s. The queue is walked one
 * track at a time as a continuous timeline: the next track's decode starts
 * once the current one has all its chunks out, and every chunk carries its
 * host-clock play instant. Skip / prev / remove flush the un-played future
 * (local buffer, replay window and every guest) so nothing already decoded
 * plays after a pick.
 *
 * Network: a thread-per-connection fan-out (`Conn`) — blocking writes on a
 * bounded queue that self-closes on overflow, so one slow phone can never
 * freeze the broadcast to everyone else.
 */
class HostEngine(
    private val ctx: Context,
    private val partyName: String,
    private var autoplay: Boolean,
    private val onState: (PartyState) -> Unit
) {
    companion object {
        private const val TAG = "HostEngine"
        /** How far into the future a cut lands, so every guest has the
         *  flush before it's due to play. */
        const val CUT_LEAD_NS = 200_000_000L
    }

    private val control = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "HostControl") }
    /** Background work that must never block taps (prefetch resolution, related lookups). */
    private val background = Executors.newSingleThreadExecutor { r -> Thread(r, "HostPrefetch").apply { isDaemon = true } }
    private val sendLock = Any()

    private val buffer = ChunkBuffer()
    val player = SyncPlayer(buffer) { 0L }

    private inner class Conn(private val socket: Socket) {
        val id: String = UUID.randomUUID().toString()
        val ip: String = socket.inetAddress?.hostAddress ?: ""
        @Volatile var name = if (ip.isEmpty()) "Guest" else ip
        private val q = LinkedBlockingQueue<ByteArray>(6000)
        @Volatile private var closed = false

        fun begin() {
            thread(name = "ConnWriter", isDaemon = true) {
                try {
                    val out = BufferedOutputStream(socket.getOutputStream(), 65536)
                    while (!closed) {
                        out.write(q.take())
                        // Flush only once the queue is drained, so bursts of frames go out in one
                        // write.
                        if (q.isEmpty()) out.flush()
                    }
                } catch (_: Exception) {
                } finally { close() }
            }
            thread(name = "ConnReader", isDaemon = true) {
                try {
                    val din = DataInputStream(BufferedInputStream(socket.getInputStream()))
                    while (!closed) {
                        val f = Proto.readFrame(din)
                        if (f.type == Proto.T_HELLO) {
                            // Names are capped at 30 characters. A hello without "name" keeps the
                            // current one.
                            name = JSONObject(String(f.payload)).optString("name", name).take(30)
                            post { publish() }
                        }
                    }
                } catch (_: Exception) {
                } finally { close() }
            }
        }

        fun send(b: ByteArray) {
            if (closed) return
            // A full queue (6000 frames) means this guest is not keeping up, so the connection is
            // dropped instead of blocking the broadcast, which runs under sendLock.
            if (!q.offer(b)) close()
        }

        fun close() {
            if (closed) return
            closed = true
            try { socket.close() } catch (_: Exception) {}
            conns.remove(this)
            q.clear()
            // The writer may be parked in take(). Clearing and then offering an empty frame wakes
            // it; writing zero bytes is harmless, and the loop then sees closed and exits.
            q.offer(ByteArray(0))
            post { publish() }
        }
    }

    private val conns = CopyOnWriteArrayList<Conn>()

    // All mutable engine state below is touched only on the control thread.
    private val queue = ArrayList<QueueItem>()
    private var index = -1
    /** The track on the air (or starting). */
    private var active: Segment? = null
    /** The following track, decoding ahead to start where [active] ends. */
    private var pending: Segment? = null
    private var playing = false
    private var loading = false            // current track started but nothing audible yet
    private var pausedPosUs = 0L
    /** Last failure shown to the user; cleared when a track is started. */
    private var error: String? = null
    private var autoplayFor: String? = null
    private var finished = false
    private var prefetchedUrl: String? = null
    private val downloads = HashMap<String, GrowingDownload>()   // item id -> download
    /**
     * The cache directory is emptied at construction and again in stop.
     */
    private val cacheDir: File = File(ctx.cacheDir, "yt").apply { deleteRecursively(); mkdirs() }

    /** Recent chunks (last ~500 ms) replayed to new joiners so audio starts right away. */
    private val recent = ArrayDeque<Pair<Chunk, ByteArray>>()   // oldest first
    @Volatile private var lastStateMsg = Proto.encodeText(Proto.T_STATE,
        PartyState(partyName).toJson()) // initial placeholder

    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(Proto.STREAM_PORT))
    }
    private val clockSrv = ClockServer()
    private val beacon = Beacon(partyName)
    private var lastPublished = 0L
    @Volatile private var handedOver = false   // stop control work once a guest became host

    fun start() {
        player.start()
        clockSrv.start()
        beacon.start()
        thread(name = "Accept", isDaemon = true) { acceptLoop() }
        // Every run goes through safe, because an uncaught exception would cancel all later runs
        // of a fixed-delay task.
        control.scheduleWithFixedDelay({ safe { tick() } }, 200, 200, TimeUnit.MILLISECONDS)
        post { publish() }
    }

    // ---------- public actions (all funnel to the control thread) ----------

    /**
     * Append [items]. Starts the first added track when [playNow] is set or
     * nothing is playing; otherwise the tracks just join the queue.
     */
    fun add(items: List<QueueItem>, playNow: Boolean) = post {
        if (items.isEmpty()) return@post
        val first = queue.size
        queue.addAll(items)
        // A start is forced on playNow, on a fresh or finished queue, or when nothing is playing
        // or loaded. Otherwise the tracks are only appended.
        if (playNow || index < 0 || finished || !(playing || active != null || index < queue.size)) {
            jumpTo(first)
        } else {
            publish()
        }
    }

    fun playIndex(i: Int) = post { jumpTo(i) }

    fun setAutoplay(on: Boolean) = post { autoplay = on; publish() }

    fun toggle() = post {
        if (playing) pause() else {
            if (index in queue.indices) jumpTo(index, pausedPosUs)
            else if (queue.isNotEmpty()) jumpTo(0)
        }
    }

    fun next() = post {
        if (index + 1 < queue.size) jumpTo(index + 1)
        else { cutAll(); playing = false; loading = false; pausedPosUs = 0; publish() }
    }

    fun prev() = post {
        // within the first 3 s step back a track; later, restart this one
        if (positionUs(System.nanoTime()) <= 3_000_000 && index > 0) jumpTo(index - 1)
        else jumpTo(maxOf(index, 0))
    }

    fun seekTo(ms: Long) = post {
        // Example: 1500 ms becomes 1_500_000 µs. Negative values clamp to 0.
        val us = maxOf(0L, ms) * 1000
        if (playing) jumpTo(index, us)
        else { pausedPosUs = us; publish() }
    }

    /** Drop the queued track at [i]. */
    fun remove(i: Int) = post {
        if (i !in queue.indices) return@post
        val item = queue.removeAt(i)
        if (pending?.item?.id == item.id) {
            // the track decoding ahead is gone: cancel it and flush what it already sent
            val p = pending!!
            pending = null
            synchronized(sendLock) {
                p.session.cancel()
                val sh = p.session.startHostNs
                // Long.MAX_VALUE means the pending track has no start instant yet. Otherwise its
                // chunks begin at sh, so the cut starts no earlier than sh. This keeps the active
                // track's audio before that point, and never cuts sooner than CUT_LEAD_NS from
                // now.
                if (sh != Long.MAX_VALUE) flushLocked(maxOf(sh, System.nanoTime() + CUT_LEAD_NS))
            }
        }
        dropDownload(item)
        if (i == index) {
            // the current track is being deleted out from under the player
            val wasPlaying = playing
            cutAll(); playing = false; loading = false; pausedPosUs = 0
            // The next item slides into slot i. If i was the last slot, index falls back to the
            // new last item.
            if (queue.isEmpty()) index = -1 else index = minOf(i, queue.size - 1)
            if (wasPlaying && i < queue.size) jumpTo(i)
            else publish()
            return@post
        }
        // Removing an earlier item shifts the current one down by one.
        if (i < index) index--
        publish()
    }

    fun guests(): List<Pair<String, String>> =
        conns.map { it.id to it.name }

    /**
     * Hand the party to a connected guest: stop playback, hand the guest
     * our queue position, and tell every other guest to follow the new host.
     */
    fun handover(connId: String, onDone: (ip: String?) -> Unit) = post {
        val c = conns.firstOrNull { it.id == connId }
        if (c == null) { onDone(null); return@post }
        val posMs = positionUs(System.nanoTime()) / 1000
        val h = Handover.build(partyName, queue, index, posMs, playing, autoplay)
        cutAll(); playing = false; loading = false; pausedPosUs = posMs * 1000
        publish()
        // Set before the handover frames go out, so any task posted afterwards, and every tick,
        // does nothing.
        handedOver = true      // no further control work runs on this engine
        synchronized(sendLock) {
            c.send(Proto.encodeText(Proto.T_HANDOVER, h.toJson()))
            val follow = Proto.encodeText(Proto.T_MOVE,
                JSONObject().put("ip", c.ip).toString())
            conns.filter { it != c }.forEach { it.send(follow) }
        }
        onDone(c.ip)
    }

    /**
     * Adopt a handed-over party: take its queue and resume the same track at
     * the same position, playing or paused as it was.
     */
    fun restore(h: Handover) = post {
        queue.clear()
        queue.addAll(h.queue)
        // The queue is adopted even with an out-of-range index; nothing starts.
        if (h.index !in queue.indices) { publish(); return@post }
        if (h.playing) jumpTo(h.index, h.posMs * 1000)
        else { index = h.index; pausedPosUs = h.posMs * 1000; publish() }
    }

    // ---------- internals (control thread) ----------

    /** Cut everything and start decoding the track at [i] from [posUs]. */
    private fun jumpTo(i: Int, posUs: Long = 0) {
        if (i !in queue.indices) return
        cutAll()
        index = i; playing = true; loading = true; finished = false; error = null
        pausedPosUs = posUs
        // Published before opening the segment, so listeners see loading while the source is
        // prepared.
        publish()
        try {
            active = openSegment(queue[i], posUs, 0)
        } catch (t: Throwable) {
            Log.e(TAG, "start failed", t)
            playing = false
            loading = false
            // The failed track's download is dropped, so a retry fetches afresh.
            error = "Couldn't play \"${queue[i].title}\": ${t.message ?: t.javaClass.simpleName}"
            dropDownload(queue[i])
        }
        publish()
    }

    private fun pause() {
        if (!playing) return
        // The capture point is CUT_LEAD_NS (200 ms) ahead, the instant the flush takes effect, so
        // a resume continues where sound actually stopped.
        val posUs = positionUs(System.nanoTime() + CUT_LEAD_NS)
        cutAll()
        // pause lands 200 ms out; show that instant
        playing = false
        loading = false
        pausedPosUs = posUs
        publish()
    }

    /**
     * Hard-cut everything: cancel both decode sessions and flush all audio
     * due from [CUT_LEAD_NS] ahead on. The flush rides the broadcast lock so
     * it reaches guests before any replacement source's chunks.
     */
    private fun cutAll() {
        synchronized(sendLock) {
            active?.session?.cancel()
            pending?.session?.cancel()
            flushLocked(System.nanoTime() + CUT_LEAD_NS)
        }
        active = null
        pending = null
    }

    /** Drop audio due at or after [cutAt] locally and on every guest. Caller holds [sendLock]. */
    private fun flushLocked(cutAt: Long) {
        buffer.flush(cutAt)
        // Flushed chunks also leave the replay window, so a guest joining later is not handed
        // audio that was cut.
        recent.removeAll { it.first.playAt >= cutAt }
        val f = Proto.encodeFlush(cutAt)
        conns.forEach { it.send(f) }
    }

    private fun mediaInputFor(item: QueueItem): (() -> Boolean) -> MediaInput =
        when (val src = item.source) {
            is Source.Local -> { _ -> MediaInput.LocalFile(Uri.parse(src.uri)) }
            is Source.YouTubeVideo -> {
                // For remote tracks the download is found or started here, before the decode
                // session exists.
                val dl = downloadFor(item, src.url);
                { cancelled -> MediaInput.Remote(dl, cancelled) }
            }
        }

    /** Open a decode session for [item] at [posUs], starting no earlier than
     *  [minStartHostNs]. It starts decoding immediately. */
    private fun openSegment(item: QueueItem, posUs: Long, minStartHostNs: Long): Segment {
        val session = DecodeSession(ctx, mediaInputFor(item), posUs, minStartHostNs,
            sink = this::sendAudio,
            onEnd = { s, end -> post { onSessionEnd(s, end) } },
            onError = { s, e -> post { onSessionError(s, e) } })
        val seg = Segment(item, session)
        session.start()
        return seg
    }

    /** The one place audio fans out: buffered locally and broadcast to all. */
    fun sendAudio(sess: DecodeSession, c: Chunk) = synchronized(sendLock) {
        // cutAll cancels sessions while holding this same lock, so once a cut returns, no chunk
        // from a cancelled session can reach the buffer or any guest.
        if (sess.cancelled) return@synchronized
        val msg = Proto.encodeAudio(c)
        buffer.add(c)
        recent.addLast(c to msg)
        val cutoff = System.nanoTime() - 500_000_000L // 500 ms window
        // Chunks are evicted by end time. With a cutoff 500 ms ago, a chunk ending 600 ms ago
        // goes, and one ending 400 ms ago stays.
        while (recent.isNotEmpty() && recent.first().first.endAt < cutoff) recent.removeFirst()
        conns.forEach { it.send(msg) }
    }

    /** Return the running download for [item], starting a fresh one if there
     *  is none or it failed, and retire downloads no longer needed. */
    private fun downloadFor(item: QueueItem, url: String): GrowingDownload {
        val existing = downloads[item.id]
        // A failed download is replaced, not reused.
        if (existing != null && existing.failure == null) return existing
        val resolved = YouTube.resolveAudio(url)
        val dl = GrowingDownload(resolved.url, File(cacheDir, item.id), YouTube.http).start()
        downloads[item.id] = dl
        // keep only this one and those of the active, pending and next tracks
        val keep = setOfNotNull(item.id, active?.item?.id, pending?.item?.id, queue.getOrNull(index + 1)?.id)
        downloads.keys.filter { it !in keep }.forEach { id ->
            downloads.remove(id)?.also { it.cancel(); it.file.delete() }
        }
        return dl
    }

    private fun dropDownload(item: QueueItem) {
        downloads.remove(item.id)?.also { it.cancel(); it.file.delete() }
        (item.source as? Source.YouTubeVideo)?.let { YouTube.forget(it.url) }
    }

    /** Resolve the next queued YouTube track in the background, once per URL. */
    private fun prefetchNext() {
        val vid = queue.getOrNull(index + 1)?.source as? Source.YouTubeVideo ?: return
        if (vid.url == prefetchedUrl) return
        prefetchedUrl = vid.url
        background.execute { try { YouTube.resolveAudio(vid.url) } catch (_: Exception) {} }
    }

    /**
     * Once the final track is playing with autoplay on, fetch a related track
     * and append it.
     */
    private fun maybeAutoplay() {
        if (index != queue.size - 1) return
        val item = queue[index]
        // This runs at most once per tail item, even though tick calls it every 200 ms.
        if (autoplayFor == item.id) return
        autoplayFor = item.id
        // The seed is the last YouTube item in the queue, which need not be the current track.
        val seed = queue.lastOrNull { it.source is Source.YouTubeVideo }?.source as? Source.YouTubeVideo ?: return
        val existing = queue.mapNotNull { (it.source as? Source.YouTubeVideo)?.let { v -> YouTube.videoId(v.url) } }.toSet()
        val playedTitles = queue.map { it.title }
        background.execute {
            val results = try { YouTube.related(seed.url, existing, playedTitles) } catch (e: Exception) {
                Log.w(TAG, "autoplay lookup failed", e); return@execute
            }
            if (results == null) return@execute
            post {
                // added only if still on the tail when it resolves
                if (autoplay && (queue.lastOrNull()?.id == item.id)) {
                    queue.add(results.toQueueItem(true))
                    publish()
                }
            }
        }
    }

    /** The active track has all its chunks out; open the next one to start at [endHostNs]. */
    private fun onSessionEnd(sess: DecodeSession, endHostNs: Long) {
        val seg = active ?: return
        // Identity check: end reports from sessions already cancelled or replaced are ignored.
        if (seg.session !== sess) return
        seg.endHostNs = endHostNs
        val pos = queue.indexOfFirst { it.id == seg.item.id }
        // If the active item was removed from the queue, no follow-on track is opened.
        if (pos < 0) return
        val nextPos = pos + 1
        // The pending == null check means a repeated end report cannot open a second follow-on
        // session.
        if (nextPos < queue.size && pending == null) {
            try {
                // The next track is scheduled to start at the exact host instant the current one
                // ends, so the timeline has no gap.
                pending = openSegment(queue[nextPos], 0, endHostNs)
            } catch (t: Throwable) {
                error = "Couldn't load \"${queue[nextPos].title}\": ${t.message}"
                publish()
            }
        }
    }

    /** A session died (dead CDN link, unreadable input). A failed pending
     *  track is just dropped; a failed current track moves on to the next
     *  one, or stops when there is none. */
    private fun onSessionError(sess: DecodeSession, e: Throwable) {
        Log.e(TAG, "decode error", e)
        val seg = when {
            active?.session === sess -> active!!
            pending?.session === sess -> pending!!
            else -> return
        }
        // the failed track's cached download must not be served again
        dropDownload(seg.item)
        error = "Couldn't play \"${seg.item.title}\" (${e.message ?: e.javaClass.simpleName})"
        // A failed pending track leaves the active one untouched. The current track will later end
        // with nothing queued behind it.
        if (seg === pending) {
            pending = null
            publish()
            return
        }
        val pos = queue.indexOfFirst { it.id == seg.item.id }
        if (pos >= 0 && pos + 1 < queue.size) {
            // the current track died mid-air: play on to the next one, still showing why
            val failure = error
            jumpTo(pos + 1)
            if (error == null) { error = failure; publish() }
            return
        }
        cutAll()
        playing = false
        loading = false
        publish()
    }

    // ---------- control-thread tick: promote audible, advance active ----------

    private fun tick() {
        if (handedOver) return   // a guest is hosting now; leave the group alone
        val now = System.nanoTime()
        var changed = false
        val front = active
        if (front != null && loading && front.session.startHostNs != Long.MAX_VALUE
            && now >= front.session.startHostNs
        ) {
            loading = false; changed = true; prefetchNext()
        }
        // the current track's time is up: hand over to the pending one or stop
        if (front != null && now >= front.endHostNs) {
            changed = true
            val next = pending
            if (next != null) {
                active = next
                pending = null
                index = queue.indexOfFirst { it.id == next.item.id }
                // If the promoted track has no start instant yet, stay in loading until tick sees
                // it become audible.
                loading = next.session.startHostNs == Long.MAX_VALUE
                if (!loading) prefetchNext()
            } else {
                active = null
                playing = false; loading = false
                finished = true; pausedPosUs = 0
            }
        }
        if (playing && !loading) {
            if (autoplay) maybeAutoplay()
            prefetchNext()
        }
        // A state message is re-sent at least every ~2 s even when nothing changed.
        if (changed || now - lastPublished > 2_000_000_000L) publish()
    }

    /**
     * Media position of the active segment at host time [t]. Before its
     * start host time the position stays at the decode start.
     */
    private fun positionUs(t: Long): Long {
        val seg = active ?: return pausedPosUs
        val sh = seg.session.startHostNs
        // Example: startPosUs 30_000_000, with t 2 s after sh, gives 30_000_000 + 2_000_000_000 /
        // 1000 = 32_000_000 µs.
        return if (sh == Long.MAX_VALUE || t < sh) seg.session.startPosUs
        else seg.session.startPosUs + (t - sh) / 1000
    }

    private fun publish() {
        val now = System.nanoTime()
        val cur = queue.getOrNull(index)
        val front = active
        val sh = front?.session?.startHostNs ?: Long.MAX_VALUE
        // Guests receive a (position, host instant) pair. For a future start, reporting "now"
        // would show the position moving before any audio does.
        val (posMs, atHost) = if (sh != Long.MAX_VALUE && sh > now) {
            // the active segment starts in the future: report its start
            // position at its start host time
            front!!.session.startPosUs / 1000 to sh
        } else {
            positionUs(now) / 1000 to now
        }
        // The queue item's duration is preferred; the decoded duration is used only when that is
        // missing or not positive. With neither, 0 is used.
        val dur = cur?.durationMs?.takeIf { it > 0 } ?: ((front?.session?.durationUs ?: 0L) / 1000)
        val st = PartyState(
            partyName = partyName, queue = queue.toList(), index = index,
            playing = playing, loading = loading, posMs = posMs, atHostNs = atHost,
            durationMs = dur, listeners = conns.map { it.name },
            error = error,
            autoplay = autoplay)
        lastPublished = now
        onState(st)
        val msg = Proto.encodeText(Proto.T_STATE, st.toJson())
        lastStateMsg = msg
        conns.forEach { it.send(msg) }
    }

    // ---------- accept ----------

    private fun acceptLoop() {
        while (!server.isClosed) {
            val s = try { server.accept() } catch (_: Exception) { return }
            try { s.tcpNoDelay = true; s.sendBufferSize = 512 * 1024 } catch (_: Exception) {}
            val c = Conn(s)
            // catch-up: hand the newcomer the live state + the trailing window.
            // Synchronized with broadcast so it lands exactly before live chunks.
            synchronized(sendLock) {
                c.send(lastStateMsg)
                recent.forEach { c.send(it.second) }
                // The guest joins the broadcast list inside the lock, after its catch-up frames.
                // Live chunks therefore follow the replay window with none missed and none sent
                // twice.
                conns.add(c)
            }
            // The writer starts after the catch-up frames are already queued, so they go out
            // first.
            c.begin()
            post { publish() }
        }
    }

    // ---------- helpers ----------

    private fun post(block: () -> Unit) {
        // After shutdown, execute rejects new work; that is swallowed, and tasks are skipped once
        // handedOver is set.
        try { control.execute { if (!handedOver) safe(block) } } catch (_: Exception) {}
    }

    private fun safe(block: () -> Unit) {
        try { block() } catch (t: Throwable) {
            Log.e(TAG, "control error", t)
            // Any control failure is surfaced through error and the next publish.
            error = t.message
            try { publish() } catch (_: Throwable) {}
        }
    }

    fun stop() {
        try {
            // The cut runs on the control thread, where engine state lives. The wait is capped at
            // 2 s before shutdownNow interrupts it.
            control.submit {
                cutAll()
                downloads.values.forEach { it.cancel() }
            }.get(2, TimeUnit.SECONDS)
        } catch (_: Exception) {}
        control.shutdownNow()
        background.shutdownNow()
        try { server.close() } catch (_: Exception) {}
        clockSrv.close()
        beacon.close()
        conns.forEach { it.close() }
        player.stop()
        cacheDir.deleteRecursively()
    }

    /** One queued track on the air (or decoding ahead). */
    private class Segment(
        val item: QueueItem,
        val session: DecodeSession
    ) {
        /** Host-ns at which the segment's audio ends; Long.MAX_VALUE until
         *  its session reports the end. */
        @Volatile var endHostNs: Long = Long.MAX_VALUE
    }
}

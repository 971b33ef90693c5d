package com.obvelor

import android.content.Context
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import com.obvelor.host.HostEngine
import com.obvelor.host.YouTube
import com.obvelor.host.toQueueItem
import com.obvelor.net.Proto
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import youtube.YouTubeServer

/** Shared by the tests: the stand-in YouTube server on a free port, waiting on state, leaving a party. */
object TestEnv {
    val server: YouTubeServer by lazy {
        YouTubeServer.start(Path.of("stubs/youtube/catalog.tsv"), 0)
            .also { System.setProperty("newpipe.youtube", it.baseUrl()) }
    }

    fun watch(id: String) = "https://www.youtube.com/watch?v=$id"

    /** The queue items of the stand-in server's videos [ids], as the app makes them from their links. */
    fun songs(vararg ids: String) = ids.flatMap { YouTube.resolveLink(watch(it)) }.map { it.toQueueItem() }

    /** Runs the main looper, its clock keeping up with time, and polls [done] until it holds, or fails after [ms]. */
    fun waitFor(what: String, ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Leaves any party, its host engine stopped (its ports let go) before Party's own stop runs. */
    fun leaveParty(ctx: Context) {
        Party.host?.let { stopHost(it) }
        Party.leave(ctx)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Stops [host] and waits, without running the main looper, until its party port can be bound again:
     * a server socket closed while its accept thread still waits in accept() holds the port until that
     * thread wakes.
     */
    fun stopHost(host: HostEngine) {
        host.stop()
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end && runCatching {
                ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress(Proto.STREAM_PORT)) }
            }.isFailure) Thread.sleep(10)
    }

    /** A WAV file (16-bit mono PCM at 8 kHz) of a [hz] tone lasting [seconds]. */
    fun wav(seconds: Int, hz: Int): ByteArray {
        val samples = seconds * 8000
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { b.putShort((10_000 * sin(2 * PI * hz * it / 8000)).toInt().toShort()) }
        return b.array()
    }

    /** What the phone's audio output plays: the left channel of each track's 16-bit stereo writes. */
    class Heard : ShadowAudioTrack.OnAudioDataWrittenListener {
        private val left = ArrayList<Short>()

        override fun onAudioDataWritten(track: AudioTrack, data: ByteArray, format: AudioFormat) {
            val s = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            synchronized(left) { for (i in 0 until s.remaining() / 2) left.add(s.get(i * 2)) }
        }

        fun size() = synchronized(left) { left.size }

        /** The pitch of the last [n] samples at [rate], from their zero crossings; 0 for silence. */
        fun pitch(n: Int = 4000, rate: Int = 8000): Double {
            val last = synchronized(left) { left.takeLast(n) }
            val crossings = last.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
            return crossings / 2.0 * rate / last.size
        }

        /** Whether every sample from [from] on is silent. */
        fun silentSince(from: Int) = synchronized(left) { left.drop(from).all { it.toInt() == 0 } }
    }
}

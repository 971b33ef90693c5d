package com.obvelor.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.util.Log
import kotlin.math.abs

/**
 * Pulls from [buffer] and plays to AudioTrack.
 *
 * [hostOffset] maps monotonic ns to the chunk timebase (playAt), or is null
 * while unknown, in which case silence is written. The output rate follows
 * the sample rate of the chunk currently due.
 */
class SyncPlayer(
    private val buffer: ChunkBuffer,
    private val hostOffset: () -> Long?,
) {
    companion object { private const val TAG = "SyncPlayer" }

    /** Extra playout delay in ms. */
    @Volatile var userDelayMs = 0

    @Volatile private var running = true
    /**
     * Created once with the player, so start may be called only once.
     */
    private val thread = Thread(::loop, "SyncPlayer")

    /** Smoothed renderer error in ms; positive means audio lags its target. */
    val lastErrorMs: Double get() = renderer.lastErrorNs / 1e6

    private val renderer = Renderer(buffer)
    private var track: AudioTrack? = null
    private var rate = 0
    private var written = 0L       // frames handed to write()
    private var anchor = Double.NaN   // monotonic ns at which frame 0 is heard (smoothed)
    private var lastTsNano = 0L    // nanoTime of the last timestamp used (rejects stale returns)
    private val ts = AudioTimestamp()
    private var out = ShortArray(0)
    private var createdAt = 0L

    fun start() = thread.start()
    /**
     * Waits at most 1 s for the loop to finish.
     */
    fun stop() { running = false; thread.interrupt(); thread.join(1000) }

    private fun loop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        try {
            while (running) step()
        } catch (t: Throwable) {
            Log.e(TAG, "player stopped", t)
        } finally {
            // The track is released on the loop thread, which also owns it during step.
            track?.run { pause(); flush(); release() }; track = null
        }
    }

    private fun step() {
        val off = hostOffset()
        val srcRate: Int
        if (off == null) {
            // Without an offset there is no chunk to follow, so keep the current rate, or 48 kHz
            // before any track exists.
            srcRate = if (rate != 0) rate else 48000
        } else {
            val nowNs = System.nanoTime() + off
            val c = buffer.find(nowNs.toDouble())
            // Prefer the chunk due now, then the next one ahead, so the rate switch happens at the
            // chunk boundary.
            srcRate = c?.sampleRate ?: buffer.nextAfter(nowNs.toDouble())?.sampleRate ?: if (rate != 0) rate else 48000
        }

        // (Re)create if absent or source rate changed.
        if (track == null || srcRate != rate) createTrack(srcRate)
        val at = track ?: return

        // Example: 480 frames at 48 kHz, 441 at 44.1 kHz.
        val n = rate / 100                       // 10 ms at the source rate
        if (out.size != n * 2) out = ShortArray(n * 2)
        val heardAt = nextFrameHeardAt(at)

        if (off != null && !heardAt.isNaN()) {
            // Source time at which this block's first frame will be heard,
            // shifted by the user delay.
            val desired = heardAt + off - userDelayMs * 1e6
            // A larger user delay picks earlier source content for the same output instant.
            renderer.render(out, n, rate, desired)
            // Roughly every 200 blocks, about 2 s. Two seconds of history behind desired are kept.
            if (written / n % 200 == 0L) {
                buffer.dropBefore((desired - 2e9).toLong())
            }
        } else {
            // Reset so the next rendered block reacquires with a fade-in instead of slewing from
            // stale state.
            renderer.reset()
            out.fill(0)
        }
        val w = at.write(out, 0, out.size, AudioTrack.WRITE_BLOCKING)
        // The track becomes null, so the next step creates a new one.
        if (w < 0) { Log.w(TAG, "write failed $w, recreating output"); releaseTrack(); return }
        // w counts shorts, and two shorts make one frame.
        written += w / 2
    }

    /** Monotonic time at which the next written frame will be heard, from a
     * smoothed AudioTimestamp anchor, or from the playback head until a
     * timestamp arrives. NaN for the first 1.5 s without a timestamp. */
    private fun nextFrameHeardAt(t: AudioTrack): Double {
        // A zero framePosition or a repeated nanoTime carries no new information.
        if (t.getTimestamp(ts) && ts.framePosition > 0 && ts.nanoTime != lastTsNano) {
            lastTsNano = ts.nanoTime
            // Example: framePosition 48000 at 48 kHz puts frame 0 one second before ts.nanoTime.
            val a = ts.nanoTime - ts.framePosition * 1e9 / rate
            // Jumps over 4 ms are taken at once. Smaller ones are smoothed with weight 0.05.
            anchor = if (anchor.isNaN() || abs(a - anchor) > 4e6) a     // step: take new raw
                     else anchor + (a - anchor) * 0.05          // slew: smooth
        }
        return if (anchor.isNaN()) {
            if (System.nanoTime() - createdAt < 1_500_000_000L) return Double.NaN
            // Frames written but not yet played, converted to time, give when the next frame is
            // heard.
            System.nanoTime() + (written - t.playbackHeadPosition) * 1e9 / rate
        } else anchor + written * 1e9 / rate
    }

    private fun createTrack(sr: Int) {
        releaseTrack()
        val mask = AudioFormat.CHANNEL_OUT_FRONT_LEFT or AudioFormat.CHANNEL_OUT_FRONT_RIGHT
        // At least twice the minimum buffer and 80 ms of stereo 16-bit audio.
        val minBuf = AudioTrack.getMinBufferSize(sr, mask, AudioFormat.ENCODING_PCM_16BIT)
        // At 48 kHz the 80 ms floor is 15360 bytes, which is 3840 frames.
        track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(sr).setChannelMask(mask).build())
            .setBufferSizeInBytes(maxOf(minBuf * 2, sr * 320 / 1000))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build().also { it.play() }
        // written, anchor and timestamps describe a single track, so they restart with it.
        rate = sr
        written = 0
        anchor = Double.NaN
        lastTsNano = 0
        createdAt = System.nanoTime()
        renderer.reset()
    }

    private fun releaseTrack() {
        // Errors are ignored so a failing old track does not block recreation.
        track?.let { try { it.pause(); it.flush(); it.release() } catch (_: Exception) {} }
        track = null
    }
}

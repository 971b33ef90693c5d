/*
 * Decodes a track from a MediaInput attached to a MediaExtractor through MediaCodec. Each output
 * buffer is converted to interleaved 16-bit stereo, cut to the requested start position, and
 * stamped with a host time that is computed from the count of frames emitted since the anchor.
 * Chunks go to sink, end of stream goes to onEnd with the computed end time, and failures go to
 * onError unless the session was cancelled. The cancelled flag is polled throughout the loop and
 * also handed to the input, and every resource is released in the finally block.
 */
package com.obvelor.host

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.obvelor.audio.Chunk
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * Decodes one track into interleaved 16-bit stereo chunks, each stamped with
 * the host-clock time it should play at. Decoding is throttled so chunks run
 * at most [AHEAD_NS] ahead of now.
 */
class DecodeSession(
    private val ctx: Context,
    private val inputFactory: (isCancelled: () -> Boolean) -> MediaInput,
    val startPosUs: Long,
    private val minStartHostNs: Long,
    private val sink: (session: DecodeSession, chunk: Chunk) -> Unit,
    private val onEnd: (session: DecodeSession, endHostNs: Long) -> Unit,
    private val onError: (session: DecodeSession, error: Throwable) -> Unit,
) {
    /**
     * Written by cancel from other threads and polled by the decode thread in both the main loop
     * and the pacing wait.
     */
    @Volatile var cancelled = false
        private set
    /**
     * Stays 0 when the track format has no duration.
     */
    @Volatile var durationUs = 0L
        private set
    /** Host-clock timestamp the first chunk is anchored to; Long.MAX_VALUE until the first chunk is decoded. */
    @Volatile var startHostNs = Long.MAX_VALUE
        private set

    fun cancel() { cancelled = true }

    /** Runs on a dedicated thread. */
    fun start(): Thread = thread(isDaemon = true, name = "Decoder") { run() }

    private fun run() {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var input: MediaInput? = null
        try {
            // The input receives a way to poll cancellation so it can stop its own work.
            input = inputFactory { cancelled }
            input.attach(extractor, ctx)
            // First audio track wins.
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: throw IllegalStateException("No audio in this file")
            val format = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)
            if (format.containsKey(MediaFormat.KEY_DURATION))
                durationUs = format.getLong(MediaFormat.KEY_DURATION)

            // SEEK_TO_PREVIOUS_SYNC lands at or before startPosUs, so the first outputs may hold
            // pre-roll audio that skipFrames later trims.
            if (startPosUs > 0)
                extractor.seekTo(startPosUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(format, null, null, 0)
            decoder.start()

            // These start from the track format and are replaced once the decoder reports its
            // actual output format.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var framesSinceAnchor = 0L
            var skipFrames = -1L // pre-roll frames still to drop after a seek
            var pcmFloat = false

            while (!cancelled) {
                if (!inputDone) {
                    // Both dequeue calls use a 5 ms timeout, so the loop re-checks cancelled often
                    // even when the codec is idle.
                    val inIdx = decoder.dequeueInputBuffer(5_000)
                    if (inIdx >= 0) {
                        val ib = decoder.getInputBuffer(inIdx)!!
                        val size = extractor.readSampleData(ib, 0)
                        // A negative size means there are no more samples, so one empty
                        // end-of-stream buffer is queued and from then on outputs are only
                        // drained.
                        if (size < 0) {
                            decoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIdx = decoder.dequeueOutputBuffer(info, 5_000)
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val nf = decoder.outputFormat
                    sampleRate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    // Float output is assumed only when the format says so explicitly; otherwise
                    // samples are treated as 16-bit.
                    pcmFloat = nf.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        nf.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    continue
                }
                if (outIdx >= 0) {
                    val out = decoder.getOutputBuffer(outIdx)!!.apply {
                        position(info.offset); limit(info.offset + info.size)
                    }
                    // The samples are copied out before the buffer goes back to the codec, which
                    // may reuse it.
                    var pcm = toStereo16(out, channels, pcmFloat)
                    decoder.releaseOutputBuffer(outIdx, false)

                    if (skipFrames < 0) { // first output: trim seek preroll
                        // This runs once, on the first output buffer. For example, with startPosUs
                        // 10_000_000, a first presentation time of 9_950_000 and 44100 Hz, it
                        // drops 50_000 × 44100 / 1_000_000 = 2205 frames. A first output at or
                        // after the start position yields 0.
                        skipFrames = max(0L, (startPosUs - info.presentationTimeUs) * sampleRate / 1_000_000)
                    }
                    if (skipFrames > 0 && pcm.isNotEmpty()) {
                        // Frames are pcm.size / 2 because the data is stereo; a large skip can
                        // span several buffers.
                        val drop = min(skipFrames, (pcm.size / 2).toLong()).toInt()
                        pcm = pcm.copyOfRange(drop * 2, pcm.size)
                        skipFrames -= drop
                    }

                    if (pcm.isNotEmpty()) {
                        if (startHostNs == Long.MAX_VALUE) {
                            // The anchor is set at least START_LEAD_NS after now and never earlier
                            // than minStartHostNs.
                            startHostNs = max(minStartHostNs, System.nanoTime() + START_LEAD_NS)
                        }
                        // The time is derived from the count of trimmed frames emitted, not from
                        // presentationTimeUs, so consecutive chunks abut exactly; e.g. after 44100
                        // frames at 44100 Hz, t is the anchor plus 1 s.
                        val t = startHostNs + framesSinceAnchor * 1_000_000_000L / sampleRate
                        framesSinceAnchor += pcm.size / 2
                        // Backpressure: wait until this chunk is at most AHEAD_NS ahead of now.
                        while (!cancelled && t - System.nanoTime() > AHEAD_NS) {
                            Thread.sleep(5)
                        }
                        // Cancelling during the wait drops this chunk and skips onEnd.
                        if (cancelled) break
                        sink(this, Chunk(t, sampleRate, pcm))
                    }
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        // If no chunk was ever emitted the anchor is now, so the reported end time
                        // is now.
                        val anchor = if (startHostNs == Long.MAX_VALUE) System.nanoTime() else startHostNs
                        onEnd(this, anchor + framesSinceAnchor * 1_000_000_000L / sampleRate)
                        break
                    }
                }
            }
        } catch (t: Throwable) {
            if (!cancelled) onError(this, t)
        } finally {
            // stop is wrapped because it can throw, and release is still called afterwards.
            decoder?.let { try { it.stop() } catch (_: Exception) {} ; it.release() }
            extractor.release()
            input?.release()
        }
    }

    /** Convert decoder output (16-bit or float, mono/stereo) to interleaved 16-bit stereo. */
    private fun toStereo16(buf: ByteBuffer, channels: Int, floatEnc: Boolean): ShortArray {
        // The views below take their byte order from buf when they are created and cover only
        // position to limit, so the offset and size set by the caller are respected.
        buf.order(ByteOrder.LITTLE_ENDIAN)
        val ch = max(1, channels)
        if (floatEnc) {
            val fb = buf.asFloatBuffer()
            // Sample count divided by channels gives whole frames; a trailing partial frame is
            // dropped.
            val monoFrames = fb.remaining() / ch
            val out = ShortArray(monoFrames * 2)
            for (i in out.indices) {
                // Output slot i reads frame i/2. Mono repeats channel 0 in both slots, and
                // otherwise channel i%2 is used, so only the first two channels are kept.
                val f = fb.get((i / 2) * ch + (if (ch == 1) 0 else i % 2))
                    .coerceIn(-1f, 1f)
                // The sample is clamped, scaled by 32767 and truncated toward zero.
                out[i] = (f * 32767f).toInt().toShort()
            }
            return out
        }
        val sb = buf.asShortBuffer()
        val monoFrames = sb.remaining() / ch
        // Stereo 16-bit data is already in the target layout, so it is copied in one bulk read.
        if (ch == 2) {
            val out = ShortArray(monoFrames * 2)
            sb.get(out)
            return out
        }
        val out = ShortArray(monoFrames * 2)
        // This uses the same index mapping as the float path, for 16-bit mono or for more than two
        // channels.
        for (i in out.indices) out[i] = sb.get((i / 2) * ch + (if (ch == 1) 0 else i % 2))
        return out
    }

    companion object {
        /** How far ahead of NOW the first chunk's anchor is placed. */
        const val START_LEAD_NS = 500_000_000L
        /** How far ahead of now decoded chunks may run before decoding pauses. */
        const val AHEAD_NS = 3_000_000_000L
    }
}

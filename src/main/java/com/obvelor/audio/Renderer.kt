package com.obvelor.audio

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Renders a continuous stereo timeline from possibly-discontinuous Chunks.
 *
 * Small timing errors are slewed by adjusting the playback rate by at most
 * [MAX_RATE_ADJUST]; errors above [HARD_JUMP_NS] seek the cursor directly and
 * fade in. After a correction the rate creeps by [ALIGN_RATE] until the cursor
 * lands within [ALIGN_SNAP] of a source sample instant, so that at rate 1.0
 * samples can be read without interpolation.
 *
 * Not thread-safe.
 */
class Renderer(private val buffer: ChunkBuffer) {
    /**
     * NaN means not yet acquired. The next render seeks straight to its target.
     */
    var cursor = Double.NaN
        private set
    /** Most recent smoothed error. */
    @Volatile var lastErrorNs = 0.0
        private set
    /** Low-pass filtered error used for control. */
    private var smoothErr = 0.0

    /** Last chunk returned by [chunkAt], with the buffer generation it was found in. */
    private var cached: Chunk? = null
    private var cachedGen = -1

    private var fade = 0
    private var fadeLen = 1
    private var correcting = false
    private var aligning = false

    fun reset() { cursor = Double.NaN; cached = null }

    /**
     * Fill [out] (interleaved s16le stereo) with [frames] frames at [outRate],
     * where the first frame should play at [desired].
     */
    fun render(out: ShortArray, frames: Int, outRate: Int, desired: Double) {
        // This is NaN while the cursor is NaN, and abs(NaN) > x is false, so the isNaN test below
        // is required.
        val errNow = desired - cursor
        val step: Double
        if (cursor.isNaN() || abs(errNow) > HARD_JUMP_NS) {
            // Initial acquisition or a large correction: seek directly, and
            // short fade-in to avoid a click.
            cursor = desired
            fade = 0
            // Fade-in over 10 ms of output: 480 frames at 48 kHz, and at least 1 to avoid division
            // by zero.
            fadeLen = maxOf(1, outRate / 100)
            smoothErr = 0.0
            correcting = false
            aligning = false
            step = 1.0
        } else {
            // Low-pass the error to avoid chasing per-observation jitter.
            smoothErr += (errNow - smoothErr) * ERR_SMOOTHING
            // Hysteresis: enter at START, exit at STOP (< START).
            if (!correcting && abs(smoothErr) > START_CORRECT_NS) { correcting = true; aligning = false }
            if (correcting && abs(smoothErr) < STOP_CORRECT_NS) { correcting = false; aligning = true }
            when {
                correcting -> {
                    // Each 1 ms of error adds 0.1% to the rate. The clamp is reached at 4 ms.
                    // Positive error means the cursor is behind, so step > 1 catches up.
                    val adj = (smoothErr / 1e9).coerceIn(-MAX_RATE_ADJUST, MAX_RATE_ADJUST)
                    step = 1.0 + adj
                }
                // Creep until the cursor lands on a source sample instant.
                aligning -> {
                    // offGrid reports 0 with no chunk, so alignment ends inside a gap.
                    if (offGrid(cursor, outRate) < ALIGN_SNAP) {
                        aligning = false
                        step = 1.0
                    } else {
                        val sign = if (smoothErr >= 0) ALIGN_RATE else -ALIGN_RATE
                        step = 1.0 + sign
                    }
                }
                else -> step = 1.0
            }
        }
        lastErrorNs = smoothErr

        // Exact comparison holds because every path assigns the literal 1.0 when not slewing.
        val plain = step == 1.0
        val outStepNs = 1e9 / outRate
        // At rate 1.0, snap the cursor to the nearest source sample instant so
        // samples can be read directly.
        if (plain) {
            // Probe half an output step ahead so a cursor just short of a boundary rounds into the
            // following chunk.
            chunkAt(cursor + outStepNs * 0.5)?.let { c ->
                val n = ((cursor - c.playAt) * c.sampleRate / 1e9).roundToLong()
                // Example: at 48 kHz a cursor 1000 ns past playAt gives n = 0 and snaps back to
                // playAt.
                cursor = c.playAt + n * 1e9 / c.sampleRate
            }
        }
        val stepNs = step * 1e9 / outRate

        for (i in 0 until frames) {
            val base = i * 2
            // Recomputing from cursor avoids float error building up across frames.
            val q = cursor + i * stepNs    // absolute times; no per-frame accumulation
            // Off rate 1.0, a miss retries GAP_TOLERANCE_NS later to bridge endAt truncation
            // between adjacent chunks.
            val cm = if (plain) chunkAt(q + outStepNs * 0.5)
                     else chunkAt(q) ?: chunkAt(q + GAP_TOLERANCE_NS)
            val (l, r) = if (cm != null) {
                val sf = (q - cm.playAt) * cm.sampleRate / 1e9
                (if (plain && cm.sampleRate == outRate) {
                    // Exact same-rate, aligned cursor: a plain sample
                    val j = sf.roundToLong().toInt().coerceIn(0, cm.frames - 1)
                    cm.pcm[j * 2].toInt() to cm.pcm[j * 2 + 1].toInt()
                } else {
                    val j = sf.toInt().coerceIn(0, cm.frames - 1)
                    val f = (sf - j).coerceIn(0.0, 1.0)
                    // A neighbour chunk is looked up only when interpolating past the last frame.
                    val c2 = if (j + 1 >= cm.frames) chunkAfter(cm) else null
                    val cb = c2 ?: cm       // fall back to hold at boundary
                    // Past the last frame, read frame 0 of the following chunk, or hold the last frame.
                    val k = if (j + 1 >= cm.frames) (if (c2 != null) 0 else j) else j + 1
                    val sa0 = cm.pcm[j * 2].toInt()
                    val sb0 = cb.pcm[k * 2].toInt()
                    val sbr = cb.pcm[k * 2 + 1].toInt()
                    val sar = cm.pcm[j * 2 + 1].toInt()
                    val inv = 1 - f
                    // Linear interpolation between the two frames.
                    val l = sb0 * f + sa0 * inv
                    val r = sbr * f + sar * inv
                    l.toInt() to r.toInt()
                }).let { (l0, r0) ->
                    if (fade < fadeLen) {
                        // The fade counter advances only on frames with audio, so silence does not
                        // use up the ramp. It carries across render calls.
                        val faded = l0 * fade / fadeLen to r0 * fade / fadeLen
                        fade++
                        faded
                    } else l0 to r0
                }
            } else 0 to 0
            // Interpolated values lie between two s16 samples, so toShort cannot wrap.
            out[base] = l.toShort(); out[base + 1] = r.toShort()
        }
        // This equals the q of the frame after the last one rendered.
        cursor += frames * stepNs
    }

    /** Distance of [h] from the nearest source sample instant, in samples. */
    private fun offGrid(h: Double, outRate: Int): Double {
        val c = chunkAt(h + outStepNs(outRate) * 0.5) ?: return 0.0
        val sf = (h - c.playAt) * c.sampleRate / 1e9
        return abs(sf - sf.roundToLong())
    }

    private fun outStepNs(outRate: Int): Double = 1e9 / outRate

    /** Chunk that directly follows [cm] at the same sample rate, or null. */
    private fun chunkAfter(cm: Chunk): Chunk? =
        buffer.find(cm.endAt + GAP_TOLERANCE_NS)?.takeIf { it !== cm && it.sampleRate == cm.sampleRate }

    /** [buffer].find() with a one-entry cache, invalidated when the buffer
     * generation changes. */
    private fun chunkAt(h: Double): Chunk? {
        val gen = buffer.generation
        val hit = cached
        // Same half-open test as ChunkBuffer.find, so a cache hit agrees with a fresh lookup.
        if (hit != null && gen == cachedGen && h >= hit.playAt && h < hit.endAt) return hit
        // Misses are not cached. A null result always queries the buffer again.
        return buffer.find(h)?.also { cached = it; cachedGen = gen }
    }

    companion object {
        /** Lookahead (ns) that bridges a rounding gap between adjacent chunks. */
        const val GAP_TOLERANCE_NS = 2.0
        const val STOP_CORRECT_NS = 200_000.0   // 0.2 ms — stop correcting when this small
        const val START_CORRECT_NS = 1_000_000.0 // 1 ms — enter from idle
        const val ERR_SMOOTHING = 0.05           // EMA alpha per render call
        /** Errors above this (25 ms) seek directly instead of slewing. */
        const val HARD_JUMP_NS = 25_000_000.0
        /** Maximum rate adjustment (0.4%) while slewing. */
        const val MAX_RATE_ADJUST = 0.004
        /** Rate adjustment while creeping onto the sample grid. */
        const val ALIGN_RATE = 0.0001
        /** Within this fraction of a source sample counts as on the grid. */
        const val ALIGN_SNAP = 0.05
    }
}

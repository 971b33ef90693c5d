package com.obvelor.audio

/**
 * Interleaved stereo s16le @ [sampleRate] whose first frame plays at [playAt]
 * (ns). [endAt] is derived from integer frames so back-to-back chunks tile
 * exactly.
 */
class Chunk(val playAt: Long, val sampleRate: Int, val pcm: ShortArray) {
    /**
     * Two shorts per frame; a trailing odd sample is not counted as a frame.
     */
    val frames get() = pcm.size / 2
    /**
     * Truncating division, so 100 frames at 44100 Hz give 2267573 ns, not 2267573.7.
     */
    val endAt = playAt + frames * 1_000_000_000L / sampleRate
}

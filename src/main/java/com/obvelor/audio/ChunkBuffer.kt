package com.obvelor.audio

/**
 * Global timeline of chunks, sorted by playAt.
 *
 * [generation] ticks on flush/clear so lookup caches know their answers are stale.
 */
class ChunkBuffer {
    private val chunks = ArrayList<Chunk>()

    @Volatile var generation = 0
        private set

    @Synchronized
    fun add(c: Chunk) {
        // Insert sorted; chunks may arrive out of order.
        var i = chunks.size
        // Scans from the end, so chunks arriving in order insert without shifting. Only an equal
        // playAt in the immediate predecessor counts as a duplicate, and the first copy is kept.
        while (i > 0 && chunks[i - 1].playAt > c.playAt) i--
        if (i > 0 && chunks[i - 1].playAt == c.playAt) return   // dup
        chunks.add(i, c)
        // Safety cap on the number of buffered chunks.
        if (chunks.size > 6000) chunks.removeAt(0)
    }

    /** Drop everything at >= [cutAt] and truncate a chunk spanning it. */
    @Synchronized
    fun flush(cutAt: Long) {
        val it = chunks.listIterator()
        while (it.hasNext()) {
            val c = it.next()
            // A chunk replaced below is a new object with a recomputed endAt. The generation bump
            // signals that cached references are stale.
            if (c.playAt >= cutAt) it.remove()
            else if (c.endAt > cutAt) {
                // Example: a cut 5 ms into a 48 kHz chunk keeps 240 frames.
                val keep = (((cutAt - c.playAt) * c.sampleRate) / 1_000_000_000L)
                    .toInt().coerceIn(0, c.frames)
                it.set(Chunk(c.playAt, c.sampleRate, c.pcm.copyOf(keep * 2)))
            }
        }
        generation++
    }

    @Synchronized fun clear() { chunks.clear(); generation++ }

    /** Discard chunks that ended before [t] (already played), so the buffer
     * can't grow unbounded. */
    @Synchronized
    fun dropBefore(t: Long) {
        var i = 0
        // A chunk ending exactly at t is kept. The scan stops at the first chunk still running,
        // relying on sort order.
        while (i < chunks.size && chunks[i].endAt < t) i++
        if (i > 0) chunks.subList(0, i).clear()
    }

    /** Chunk containing [t], or null (gap before next, or underrun). Ranges
     * are half-open, so a boundary instant goes to the later chunk. */
    @Synchronized
    fun find(t: Double): Chunk? {
        for (c in chunks) {
            // The list is sorted, so the first chunk starting after t means t falls in a gap.
            if (t < c.playAt) return null
            if (t < c.endAt) return c
        }
        return null
    }

    /** Earliest chunk that ends after [t]. */
    @Synchronized
    fun nextAfter(t: Double): Chunk? {
        for (c in chunks) {
            // This may return the chunk that contains t, not only a later one.
            if (c.endAt > t) return c
        }
        return null
    }
}

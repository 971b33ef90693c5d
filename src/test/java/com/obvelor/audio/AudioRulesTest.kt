package com.obvelor.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The chunk timeline and the renderer that every player rests on. */
class AudioRulesTest {
    /** [frames] stereo frames at [rate] whose left and right samples both count up from [from]. */
    private fun chunk(playAt: Long, frames: Int, rate: Int = 48000, from: Int = 0) =
        Chunk(playAt, rate, ShortArray(frames * 2) { (from + it / 2).toShort() })

    @Test
    fun bufferKeepsOrderDropsDuplicatesAndCutsAtFlush() {
        val b = ChunkBuffer()
        val a = chunk(0, 480)                  // 0 .. 10 ms
        val c = chunk(20_000_000, 480)         // 20 .. 30 ms
        val m = chunk(10_000_000, 480)         // 10 .. 20 ms, arrives last
        b.add(a); b.add(c); b.add(m)
        b.add(chunk(10_000_000, 480, from = 99)) // same instant again: the first copy stays
        assertSame(m, b.find(10_000_000.0))    // a boundary instant belongs to the later chunk
        assertSame(a, b.find(9_999_999.0))
        assertSame(c, b.nextAfter(20_000_000.0))
        assertNull(b.find(30_000_000.0))

        // A cut 5 ms into the middle chunk keeps 240 of its frames and drops everything after.
        b.flush(15_000_000)
        assertEquals(240, b.find(12_000_000.0)!!.frames)
        assertNull(b.find(16_000_000.0))
        assertNull(b.nextAfter(15_000_000.0))

        // A chunk that ends exactly at the drop point stays.
        b.dropBefore(10_000_000)
        assertSame(a, b.find(0.0))
        b.dropBefore(10_000_001)
        assertNull(b.find(0.0))
    }

    @Test
    fun firstRenderSeeksAndFadesInThenCopiesSameRateSamples() {
        val b = ChunkBuffer()
        b.add(Chunk(0, 48000, ShortArray(1920) { 10_000 }))
        val r = Renderer(b)
        val out = ShortArray(960)
        r.render(out, 480, 48000, 0.0)
        assertEquals(0, out[0].toInt())
        assertTrue(out[2 * 240] in 1..9_999)
        assertTrue((0 until 479).all { out[2 * it] <= out[2 * (it + 1)] })
        assertEquals(10_000_000.0, r.cursor, 1e-6)

        // On time and at the source rate, the next block is the samples themselves.
        val ramp = ChunkBuffer().apply { add(chunk(0, 960)) }
        val r2 = Renderer(ramp)
        r2.render(out, 480, 48000, 0.0)
        r2.render(out, 480, 48000, r2.cursor)
        assertEquals((480 until 960).toList(), (0 until 480).map { out[2 * it].toInt() })
    }

    @Test
    fun gapRendersSilence() {
        val b = ChunkBuffer().apply { add(Chunk(1_000_000_000, 48000, ShortArray(960) { 5_000 })) }
        val out = ShortArray(960) { 1 }
        Renderer(b).render(out, 480, 48000, 0.0)
        assertTrue(out.all { it.toInt() == 0 })
    }
}

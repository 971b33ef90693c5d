package com.obvelor.net

import com.obvelor.audio.Chunk
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The wire frames and the clock estimate that guests rest on. */
class NetRulesTest {
    private fun read(bytes: ByteArray) = Proto.readFrame(DataInputStream(ByteArrayInputStream(bytes)))

    @Test
    fun framesRoundTripAndABadLengthIsRefused() {
        val pcm = shortArrayOf(1, -2, 300, -32768, 32767, 0)
        val audio = read(Proto.encodeAudio(Chunk(123_456_789L, 44100, pcm)))
        assertEquals(Proto.T_AUDIO, audio.type)
        val c = Proto.decodeAudio(audio.payload)
        assertEquals(123_456_789L, c.playAt)
        assertEquals(44100, c.sampleRate)
        assertArrayEquals(pcm, c.pcm)

        val flush = read(Proto.encodeFlush(987L))
        assertEquals(Proto.T_FLUSH, flush.type)
        assertEquals(987L, ByteBuffer.wrap(flush.payload).long)

        val text = read(Proto.encodeText(Proto.T_STATE, "{\"partyName\":\"Zoë\"}"))
        assertEquals(Proto.T_STATE, text.type)
        assertEquals("{\"partyName\":\"Zoë\"}", String(text.payload, Charsets.UTF_8))

        for (len in listOf(-1, 8 * 1024 * 1024 + 1)) {
            val bad = ByteBuffer.allocate(5).put(2).putInt(len).array()
            try {
                read(bad); throw AssertionError("length $len was accepted")
            } catch (_: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun clockOffsetSkipsNegativeRttAndSmoothsSmallMovesButJumpsOnLargeOnes() {
        val e = ClockEstimator(window = 1)
        // The host says it held the probe longer than the round trip took.
        e.add(0, 0, 5_000, 1_000)
        assertNull(e.offsetNs)

        e.add(0, 400, 500, 1_000)
        assertEquals(-50L, e.offsetNs)
        assertEquals(450L, e.errorBoundNs)

        // A host 1 ms ahead, then 1.5 ms: a move under 2 ms is smoothed by a fifth.
        e.reset()
        fun probe(offset: Long) = e.add(0, offset + 100, offset + 100, 200)
        probe(1_000_000)
        assertEquals(1_000_000L, e.offsetNs)
        probe(1_500_000)
        assertEquals(1_100_000L, e.offsetNs)
        // A move over 2 ms is taken at once.
        probe(5_000_000)
        assertEquals(5_000_000L, e.offsetNs)
    }
}

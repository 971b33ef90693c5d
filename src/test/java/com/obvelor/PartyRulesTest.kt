/*
 * Checks the data rules with no engines or network. It covers how Handover.build reshapes a queue
 * for a new host and that Handover and PartyState survive a JSON round trip. It also covers how
 * PartyState.positionMsAt extrapolates the position from its host-time anchor.
 */
package com.obvelor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What travels between phones: the party state and the handover. */
@RunWith(RobolectricTestRunner::class)
class PartyRulesTest {
    private fun yt(n: Int) = QueueItem("y$n", "Song $n", "Band", 200_000, null, Source.YouTubeVideo("https://youtu.be/video000000$n"))
    private fun local(n: Int) = QueueItem("l$n", "File $n", "On this phone", 100_000, null, Source.Local("content://x/$n"))

    @Test
    fun handoverDropsLocalTracksAndRemapsTheIndex() {
        val q = listOf(yt(0), local(1), yt(2), yt(3))
        // Only YouTube tracks carry over. y2 was at index 2 of four; with local(1) dropped it is
        // at index 1 of three, and its 42,000 ms position is kept.
        val onYouTube = Handover.build("P", q, 2, 42_000, true, false)
        assertEquals(listOf("y0", "y2", "y3"), onYouTube.queue.map { it.id })
        assertEquals(1, onYouTube.index)
        assertEquals(42_000, onYouTube.posMs)
        assertTrue(onYouTube.playing)

        // On a local track the new host starts the next YouTube track from its beginning.
        val onLocal = Handover.build("P", q, 1, 42_000, true, true)
        // The next YouTube track after local(1) is y2, at index 1 in the filtered list, and its
        // position restarts at 0.
        assertEquals(1, onLocal.index)
        assertEquals(0, onLocal.posMs)
        assertTrue(onLocal.playing)

        // With no YouTube track after it, nothing plays.
        val lastLocal = Handover.build("P", listOf(yt(0), local(1)), 1, 5_000, true, true)
        assertEquals(-1, lastLocal.index)
        assertFalse(lastLocal.playing)

        // Equality after the round trip covers every field, and a null thumb stays null.
        val back = Handover.fromJson(onYouTube.toJson())
        assertEquals(onYouTube, back)
        assertNull(back.queue[0].thumb)
    }

    @Test
    fun partyStateRoundTripsAndExtrapolatesThePosition() {
        val st = PartyState(
            partyName = "Zoë's party", queue = listOf(yt(1).copy(thumb = "http://t/1", auto = true)), index = 0,
            playing = true, posMs = 10_000, atHostNs = 5_000_000_000, durationMs = 11_000, listeners = listOf("Ann"),
        )
        val back = PartyState.fromJson(st.toJson())
        // The track's source does not survive the trip, so the expected copy replaces it with a
        // Local source. Every other field matches, the thumb and auto flag included.
        assertEquals(st.copy(queue = listOf(st.queue[0].copy(source = Source.Local("")))), back)
        assertNull(back.error)

        // The anchor is 10,000 ms at 5,000,000,000 ns. 500,000,000 ns later is 500 ms more, giving
        // 10,500.
        assertEquals(10_500, st.positionMsAt(5_500_000_000))
        // At 7,500,000,000 ns the position would be 12,500, past the 11,000 ms duration, so it
        // stops there. With a duration of 0 there is no cap.
        assertEquals(11_000, st.positionMsAt(7_500_000_000))           // capped at the duration
        assertEquals(12_500, st.copy(durationMs = 0).positionMsAt(7_500_000_000))
        // A time before the anchor does not rewind. Paused or loading states stay frozen at the
        // anchor's 10,000 ms.
        assertEquals(10_000, st.positionMsAt(4_000_000_000))           // before the anchor
        assertEquals(10_000, st.copy(playing = false).positionMsAt(7_500_000_000))
        assertEquals(10_000, st.copy(loading = true).positionMsAt(7_500_000_000))
    }
}

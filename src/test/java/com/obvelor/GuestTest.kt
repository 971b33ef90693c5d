/*
 * Runs one host engine and several guest engines inside a single Robolectric process, all over
 * 127.0.0.1. The Party singleton plays one phone, and bare engines play the others. A listener
 * captures the audio written through ShadowAudioTrack, and tone checks on it show which song is
 * sounding. Each engine made through host() or guest() registers its stop action. After each test
 * the listener is removed, Party leaves, and then the engines are stopped in the order they were
 * made.
 */
package com.obvelor

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obvelor.guest.GuestEngine
import com.obvelor.host.HostEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

/**
 * Guests in sync (job 9) and the host role handed on (job 12). One process holds one Party, so the
 * other phone is played by the engine classes the app itself uses, on this machine's own address.
 */
@RunWith(RobolectricTestRunner::class)
class GuestTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This listener receives the audio written to shadowed AudioTracks while it is registered, and
     * its pitch() is what the tone checks read.
     */
    private val heard = TestEnv.Heard()
    /**
     * Stop actions are gathered as engines start and run in that order in stop().
     */
    private val engines = ArrayList<() -> Unit>()

    @Before
    fun start() {
        // TestEnv.server is read here only for the effect of reading it; the value is not kept.
        TestEnv.server
        ShadowAudioTrack.addAudioDataListener(heard)
    }

    @After
    fun stop() {
        ShadowAudioTrack.removeAudioDataListener(heard)
        // Party leaves before the engines it may be connected to are stopped.
        TestEnv.leaveParty(ctx)
        engines.forEach { it() }
    }

    /**
     * The engine is started and its stop registered at once; false and the empty lambda are passed
     * as given.
     */
    private fun host(name: String): HostEngine =
        HostEngine(ctx, name, false) {}.also { h -> h.start(); engines += { TestEnv.stopHost(h) } }

    /**
     * The engine connects to this machine. Only the handover and move callbacks are exposed, and
     * the other two are no-ops.
     */
    private fun guest(name: String, onHandover: (String) -> Unit = {}, onMove: (String) -> Unit = {}) =
        GuestEngine("127.0.0.1", name, {}, {}, onHandover, onMove).also { g -> g.start(); engines += { g.stop() } }

    private val state get() = Party.state.value

    @Test
    fun aGuestSyncsItsClockAndPlaysTheHostsAudioAndItsCuts() {
        val h = host("Ann's party")
        h.player.stop() // what the output plays is then the guest's alone
        Party.join(ctx, "127.0.0.1", "Bo")
        h.add(TestEnv.songs("Vharbor0002", "Vneonrain03"), false)
        // Waits until the clock error is below 5 ms. A null value, before any estimate exists,
        // counts as not yet.
        TestEnv.waitFor("the guest's clock") { Party.clockErrorMs()?.let { it < 5.0 } == true }
        TestEnv.waitFor("the host's song at the guest") { state.current?.title == "Harbor Lights" && state.playing && !state.loading }
        // Each song gives a tone in its own range, which is how the test knows the guest plays the
        // host's current song.
        TestEnv.waitFor("its tone") { heard.pitch() in 500.0..550.0 }
        // This is a loose check: the extrapolated host position must be within a minute of 1,000
        // ms.
        assertTrue(Math.abs(state.positionMsAt(Party.hostNow()) - 1_000) < 60_000)
        // Skipping on the host has to reach the guest as a change of both tone and title.
        h.next()
        TestEnv.waitFor("the next song's tone") { heard.pitch() in 560.0..610.0 }
        assertEquals("Neon Rain", state.current?.title)
    }

    @Test
    fun theHostHandsThePartyToAGuestAndRejoinsAsAGuest() {
        // Here Party itself is the host, so the handover runs through Party.transferTo.
        Party.startHost(ctx, "Ann's party", false)
        val old = Party.host!!
        val local = QueueItem("l1", "Campfire", "On this phone", 5_000, null, Source.Local("content://x/1"))
        old.add(TestEnv.songs("Vharbor0002") + local + TestEnv.songs("Vneonrain03"), false)
        TestEnv.waitFor("the first song") { state.playing && !state.loading }
        // Index 2 is the second YouTube song in the full queue of three.
        old.playIndex(2)
        TestEnv.waitFor("the third song") { state.index == 2 && state.playing && !state.loading }
        var handover: String? = null
        var moved: String? = null
        guest("Bo", onHandover = { handover = it })
        guest("Cy", onMove = { moved = it })
        TestEnv.waitFor("both guests' hellos") { old.guests().map { it.second }.sorted() == listOf("Bo", "Cy") }

        // The id is looked up by name in the engine's guest list.
        Party.transferTo(ctx, old.guests().first { it.second == "Bo" }.first, "Bo")
        TestEnv.waitFor("the handover") { handover != null && moved != null && ShadowToast.shownToastCount() > 0 }
        // The other guest is told to move to the new host's address, which here is the same
        // machine.
        assertEquals("127.0.0.1", moved)
        val ho = Handover.fromJson(handover!!)
        assertEquals(listOf("Harbor Lights", "Neon Rain"), ho.queue.map { it.title })
        // The local track is dropped, so index 2 in the full queue becomes 1 in the handover.
        assertEquals(1, ho.index)
        assertTrue(ho.playing)
        assertEquals("Bo is the host now", ShadowToast.getTextOfLatestToast())

        // Bo's phone takes over once the old host has let go of its ports; the old host joins it.
        TestEnv.waitFor("the old host to rejoin") { Party.role.value == Role.GUEST }
        TestEnv.stopHost(old)
        // A new host engine under the handed-over party name restores the queue, index and
        // position, playing the new host's part.
        host(ho.partyName).restore(ho)
        TestEnv.waitFor("the new host's party") { state.current?.title == "Neon Rain" && state.playing && !state.loading }
        // The new host's position must not be earlier than the handed-over one.
        assertTrue(state.positionMsAt(Party.hostNow()) >= ho.posMs)
    }

    @Test
    fun aGuestBecomesHostWithTheHandedOverQueueAndPosition() {
        val old = host("Ann's party")
        val local = QueueItem("l1", "Campfire", "On this phone", 5_000, null, Source.Local("content://x/1"))
        old.add(TestEnv.songs("Vharbor0002") + local + TestEnv.songs("Vneonrain03"), false)
        old.playIndex(2)
        // The seek puts the host 30,000 ms into the third entry before the guest joins.
        old.seekTo(30_000)
        Party.join(ctx, "127.0.0.1", "Bo")
        TestEnv.waitFor("the guest in sync") { state.index == 2 && state.playing && !state.loading && state.posMs >= 30_000 }
        TestEnv.waitFor("the guest's hello") { old.guests().size == 1 }

        var done = false
        // The callback marks the handover as sent.
        old.handover(old.guests().single().first) { done = true }
        // Two phones are apart: the old host's engine is gone before the new one binds its ports.
        while (!done) Thread.sleep(10)
        TestEnv.stopHost(old)
        // This time Party is the guest being promoted to host.
        TestEnv.waitFor("the promotion") { Party.role.value == Role.HOST }
        assertEquals("You're the host now", ShadowToast.getTextOfLatestToast())
        TestEnv.waitFor("the party to play on") { state.playing && !state.loading }
        // The same remap applies: with the local track gone, the third entry becomes index 1.
        assertEquals(listOf("Harbor Lights", "Neon Rain"), state.queue.map { it.title })
        assertEquals(1, state.index)
        assertTrue(state.positionMsAt(Party.hostNow()) >= 30_000)
    }
}

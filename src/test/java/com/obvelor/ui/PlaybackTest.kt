package com.obvelor.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvelor.Party
import com.obvelor.PartyState
import com.obvelor.TestEnv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAudioTrack

/** Host playback through the party screen (job 8) and autoplay (10). */
@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val heard = TestEnv.Heard()

    @Before
    fun start() {
        TestEnv.server
        ShadowAudioTrack.addAudioDataListener(heard)
    }

    @After
    fun leave() {
        ShadowAudioTrack.removeAudioDataListener(heard)
        TestEnv.leaveParty(rule.activity)
    }

    /**
     * This reads the current state on every access, so waits see updates.
     */
    private val state: PartyState get() = Party.state.value

    private fun host(autoplay: Boolean = false, vararg ids: String) {
        Party.startHost(rule.activity, "Test party", autoplay)
        Party.host!!.add(TestEnv.songs(*ids), false)
    }

    /**
     * Ten seconds leaves time for the track to be resolved and loaded.
     */
    private fun waitPlaying(index: Int) =
        rule.waitUntil(10_000) { state.index == index && state.playing && !state.loading }

    private fun tap(description: String) {
        // Buttons can appear only after a state change, so the wait comes before the scroll.
        rule.waitUntil(3_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(description).performScrollTo().performClick()
    }

    @Test
    fun hostPlaysPausesSkipsSeeksAndWalksTheQueue() {
        host(false, "Vharbor0002", "Vneonrain03", "Vbroken0008", "Vpaperkite5")
        waitPlaying(0)
        // Its tone (523 Hz) reaches the output once the player has its timing, and the position moves.
        rule.waitUntil(5_000) { heard.pitch() in 500.0..550.0 }
        val early = state.positionMsAt(Party.hostNow())
        Thread.sleep(600)
        // After sleeping 600 ms, the position has to have moved by at least 400 ms, which leaves
        // 200 ms of slack.
        assertTrue(state.positionMsAt(Party.hostNow()) >= early + 400)

        tap("Pause")
        rule.waitUntil(3_000) { !state.playing }
        val paused = state.posMs
        // The first 500 ms lets audio already written drain out; after that, 300 ms more output
        // must be all zeros.
        Thread.sleep(500)
        val mark = heard.size()
        Thread.sleep(300)
        assertTrue(heard.silentSince(mark))
        // While paused, the position stays fixed at the paused value.
        assertEquals(paused, state.positionMsAt(Party.hostNow()))
        tap("Play")
        waitPlaying(0)
        assertTrue(state.posMs >= paused)
        rule.waitUntil(5_000) { heard.pitch() in 500.0..550.0 }

        tap("Next")
        waitPlaying(1)
        tap("Previous")
        waitPlaying(0)
        // Setting the slider's progress to 90,000 seeks to 90 s.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(90_000f) }
        // The 5 s window allows for playback running on after the reload.
        rule.waitUntil(5_000) { state.playing && !state.loading && state.positionMsAt(Party.hostNow()) in 90_000..95_000 }

        // A tap on a queued row plays it; removing the playing track moves on.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey(state.queue[1].id)
        // The row is matched by title and artist together.
        rule.onNode(hasText("Neon Rain", substring = true) and hasText("Static Bloom", substring = true)).performClick()
        waitPlaying(1)
        rule.waitUntil(5_000) { heard.pitch() in 560.0..610.0 }
        // Removing the playing track at index 1 moves the refused track into index 1.
        Party.host!!.remove(1)
        // Next in line is the track the server refuses: its failure shows and the one after plays.
        rule.waitUntil(10_000) { state.current?.title == "Paper Kites" && state.playing && !state.loading }
        // The error names the track that failed.
        assertTrue(state.error!!.startsWith("Couldn't play \"Broken Record\""))
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.onNodeWithText(state.error!!).assertExists()

        // At the end of the queue the party stops playing.
        Party.host!!.seekTo(162_000)
        // After the removal Paper Kites is at index 2, and the seek lands 2 s before its 164 s
        // end; playback stops and the index stays at 2.
        rule.waitUntil(10_000) { !state.playing && state.index == 2 }
    }

    @Test
    fun autoplayAppendsARelatedTrackAndPlaysItOnlyWhenOn() {
        host(true, "Vsunrise001")
        waitPlaying(0)
        // With autoplay on, a related track is added after the only queued song.
        rule.waitUntil(5_000) { state.queue.size == 2 }
        val next = state.queue[1]
        assertTrue(next.auto)
        assertTrue(next.title in setOf("Harbor Lights", "Neon Rain"))
        // This seek lands 2 s before the end of the 215 s track, so play moves on to the added
        // track.
        Party.host!!.seekTo(213_000)
        waitPlaying(1)
        // Leaving here lets the second half start a new party with autoplay off.
        TestEnv.leaveParty(rule.activity)

        host(false, "Vsunrise001")
        waitPlaying(0)
        Thread.sleep(1_000)
        // With autoplay off, no track is added within a second of playing.
        assertEquals(1, state.queue.size)
    }
}

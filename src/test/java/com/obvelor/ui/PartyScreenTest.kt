/*
 * Tests the party screen as host: starting a party and its foreground service with an ongoing
 * notification, leaving, the delay buttons, and the queue with the current track marked.
 * startParty types a name, taps Start and waits for the party name built from that name, so every
 * test begins with a hosted party. Each test ends with leaveParty, which stops the host engine so
 * its ports are free for the next test.
 */
package com.obvelor.ui

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvelor.Party
import com.obvelor.PartyService
import com.obvelor.Prefs
import com.obvelor.Role
import com.obvelor.TestEnv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The party screen as host: start (job 2), leave (13), the audio delay (11) and the party facts (14). */
@RunWith(AndroidJUnit4::class)
class PartyScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun leave() = TestEnv.leaveParty(rule.activity)

    private fun startParty() {
        val field = rule.onNode(hasSetTextAction())
        field.performTextClearance()
        field.performTextInput("Mia")
        rule.onNodeWithText("Start a party").performClick()
        // The party name is the typed name followed by "'s party".
        rule.waitUntil(5_000) { Party.state.value.partyName == "Mia's party" }
        rule.onNodeWithText("Mia's party").assertExists()
    }

    @Test
    fun startingAPartyHostsItInTheForegroundService() {
        startParty()
        assertEquals(Role.HOST, Party.role.value)
        assertNotNull(Party.host)
        rule.onNodeWithText("You're the host").assertExists()
        // Robolectric only records the start request, so the service is built and given a start
        // command by hand to make it post its notification.
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals(PartyService::class.java.name, started.component?.className)

        Robolectric.buildService(PartyService::class.java, started).create().startCommand(0, 1)
        val nm = rule.activity.getSystemService(NotificationManager::class.java)
        // Exactly one notification is expected.
        val note = shadowOf(nm).allNotifications.single()
        // The ongoing flag keeps the notification from being swiped away while the party is
        // hosted.
        assertTrue(note.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Hosting \"Mia's party\"", shadowOf(note).contentText)
    }

    @Test
    fun leavingStopsThePartyAndGoesHome() {
        startParty()
        rule.onNodeWithContentDescription("Leave").performClick()
        rule.onNodeWithText("Start a party").assertExists()
        assertEquals(Role.NONE, Party.role.value)
        assertEquals(null, Party.host)
        // Leaving also asks for the party service to be stopped.
        assertEquals(PartyService::class.java.name, shadowOf(rule.activity.application).nextStoppedService.component?.className)
    }

    @Test
    fun delayButtonsSaveTheDelayAndApplyItToThePlayer() {
        // The saved delay is reset first, so the three taps start from 0.
        Prefs.setDelayMs(rule.activity, 0)
        startParty()
        rule.onNodeWithContentDescription("More delay").performScrollTo().performClick()
        rule.onNodeWithContentDescription("More delay").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Less delay").performScrollTo().performClick()
        // Each tap moves the delay by 10 ms: 0 + 10 + 10 − 10 = 10.
        rule.onNodeWithText("10 ms").assertExists()
        assertEquals(10, Prefs.delayMs(rule.activity))
        // The new delay reaches the running player, not only the saved preference.
        assertEquals(10, Party.host!!.player.userDelayMs)
    }

    @Test
    fun screenListsTheQueueMarksTheCurrentTrackAndShowsTheAddresses() {
        TestEnv.server
        startParty()
        Party.host!!.add(TestEnv.songs("Vharbor0002", "Vneonrain03"), false)
        rule.waitUntil(5_000) { Party.state.value.queue.size == 2 }
        // Queue rows are keyed by item id, so this brings the first row into view.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey(Party.state.value.queue[0].id)
        // Only the current track's row is selected.
        rule.onNode(isSelected() and hasText("Harbor Lights", substring = true)).assertExists()
        rule.onNode(isSelected().not() and hasText("Neon Rain", substring = true)).assertExists()
        rule.onNodeWithText("Guests can join at").assertExists()
        // Every local address appears on the screen.
        Party.localIps().forEach { rule.onNodeWithText(it).assertExists() }
    }
}

package com.obvelor.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvelor.Party
import com.obvelor.Role
import com.obvelor.TestEnv
import com.obvelor.host.HostEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Finding and joining a party (job 3), against a host engine of its own on this machine. */
@RunWith(AndroidJUnit4::class)
class JoinTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This stays null until startHost runs; the second test starts it only after the guest is
     * already retrying.
     */
    private var host: HostEngine? = null

    @After
    fun stop() {
        TestEnv.leaveParty(rule.activity)
        // This host is not Party.host, so leaveParty does not stop it; stopHost does.
        host?.let { TestEnv.stopHost(it) }
    }

    private fun startHost() {
        // Touching the server sets the property before the host resolves its song.
        TestEnv.server
        host = HostEngine(rule.activity.applicationContext, "Ann's party", false) {}.apply {
            start()
            add(TestEnv.songs("Vharbor0002"), false)
        }
    }

    /**
     * This polls the semantics tree until some node shows the text, or fails after the given time.
     */
    private fun waitForText(text: String, ms: Long = 8_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openJoin() {
        val field = rule.onNode(hasSetTextAction())
        field.performTextClearance()
        // "Bo" is the name the host later reports in its guest list.
        field.performTextInput("Bo")
        rule.onNodeWithText("Join a party").performClick()
    }

    @Test
    fun theJoinScreenListsAPartyByItsBeaconAndTappingItJoins() {
        startHost()
        openJoin()
        waitForText("Ann's party")
        // The party found by its beacon shows the host's address, which is loopback here.
        rule.onNodeWithText("127.0.0.1").assertExists()
        rule.onNodeWithText("Ann's party").performClick()
        assertEquals(Role.GUEST, Party.role.value)
        waitForText("Harbor Lights")
        rule.onNodeWithText("Ann's party").assertExists()
        // The second element of each guest pair is the name the guest joined with.
        rule.waitUntil(5_000) { host!!.guests().map { it.second } == listOf("Bo") }
        // The listeners, below the one queued song.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        waitForText("Bo")
    }

    @Test
    fun anAddressJoinsTooAndAGuestSaysWhenTheHostCantBeReached() {
        openJoin()
        // A partial address keeps the Join button disabled.
        rule.onNode(hasSetTextAction()).performTextInput("192.168.1.")
        rule.onNodeWithContentDescription("Join").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("127.0.0.1")
        rule.onNodeWithContentDescription("Join").performClick()
        assertEquals(Role.GUEST, Party.role.value)
        // With no host running yet, the guest keeps retrying and says so.
        waitForText("Can't reach the host. Retrying…")

        startHost()
        // The host comes up while the guest is retrying, and the party name shows once the guest
        // connects.
        waitForText("Ann's party", 10_000)
        host!!.stop()
        // Stopping the host directly gives the guest's reconnect message.
        waitForText("Lost the host. Reconnecting…")
    }
}

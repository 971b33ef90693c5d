package com.obvelor.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvelor.Party
import com.obvelor.TestEnv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Search from the party screen (job 4) and its suggestions (job 5), against the stand-in YouTube server. */
@RunWith(AndroidJUnit4::class)
class SearchScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openSearch() {
        // Only read for its lazy start, which also points the newpipe.youtube property at the
        // server's free port.
        TestEnv.server
        rule.onNodeWithText("Start a party").performClick()
        rule.waitUntil(5_000) { Party.host != null }
        rule.onNodeWithText("Add songs").performClick()
    }

    @After
    fun leave() {
        // nothingFoundAndFailedSearchesSaySo points the property elsewhere, so it is set back here
        // before later tests search again.
        System.setProperty("newpipe.youtube", TestEnv.server.baseUrl())
        TestEnv.leaveParty(rule.activity)
    }

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    private fun search(text: String) {
        // Typing alone brings suggestions, as the last test shows; the IME action is what submits
        // the text as a search.
        type(text)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun tappingAResultQueuesItAndClosesSearch() {
        search("harbor")
        waitForText("Harbor Lights")
        rule.onNodeWithText("Harbor Lights").performClick()
        rule.waitUntil(5_000) { Party.state.value.queue.map { it.title } == listOf("Harbor Lights") }
        rule.onNodeWithText("Add songs").assertExists()
    }

    @Test
    fun plusQueuesResultsInOrderAndKeepsSearchOpen() {
        search("nina")
        waitForText("Harbor Lights")
        // A tapped row's button turns to "Added", so index 0 of "Add to queue" is the next result
        // not yet added, and two taps queue the first two results in order.
        repeat(2) { rule.onAllNodesWithContentDescription("Add to queue")[0].performClick() }
        rule.waitUntil(5_000) { Party.state.value.queue.map { it.title } == listOf("Harbor Lights", "Midnight Train") }
        assertEquals(2, rule.onAllNodesWithContentDescription("Added").fetchSemanticsNodes().size)
        rule.onNode(hasSetTextAction()).assertExists()
    }

    @Test
    fun aPlaylistLinkOffersToAddEverySong() {
        search("https://www.youtube.com/playlist?list=PLroadtrip1")
        waitForText("Add all 5 songs")
        rule.onNodeWithText("Add all 5 songs").performClick()
        rule.waitUntil(5_000) { Party.state.value.queue.size == 5 }
        assertEquals("Added 5 songs", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Add songs").assertExists()
    }

    @Test
    fun nothingFoundAndFailedSearchesSaySo() {
        search("polka")
        waitForText("Nothing found for \"polka\"")
        // From here every request fails, and the earlier message must stay on screen until a new
        // search runs.
        System.setProperty("newpipe.youtube", "http://127.0.0.1:9")
        rule.onNodeWithText("Nothing found for \"polka\"").assertExists()
        // performTextInput adds to the text already in the field, so this submits "polka waltz";
        // the leading space keeps the words apart.
        search(" waltz")
        waitForText("Search failed. Check this phone's internet connection.")
    }

    @Test
    fun suggestionsShowWhileTypingAndTappingOneSearchesIt() {
        // Typed but not submitted: the lowercase suggestion "midnight train" is told apart from
        // the result title "Midnight Train" by its case.
        type("mid")
        waitForText("midnight train")
        rule.onNodeWithText("midnight train").performClick()
        waitForText("Midnight Train")
        rule.onNodeWithText("Tap a song to queue it").assertExists()
    }
}

/*
 * Shares text to ShareActivity through Robolectric intents and checks, through toasts and Party's
 * state, how the app reacts: with no party, a video link starts one as host and is queued; a
 * playlist link queues its entries; text without a link is refused; and a guest can't add. The
 * activity finishes at once while the queue fills later, so the checks poll with TestEnv.waitFor,
 * which runs the main looper.
 */
package com.obvelor.ui

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.obvelor.Party
import com.obvelor.Prefs
import com.obvelor.Role
import com.obvelor.TestEnv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Sharing a link from another app (job 7). */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before fun server() { TestEnv.server }

    @After fun leave() = TestEnv.leaveParty(ctx)

    private fun share(text: String) {
        val intent = Intent(ctx, ShareActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).create().get()
        // ShareActivity is already finishing once create() returns, so it shows no screen of its
        // own.
        assertTrue(activity.isFinishing)
    }

    private fun toast(text: String) = TestEnv.waitFor("\"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun aSharedVideoStartsAPartyAndIsQueuedAndAPlaylistQueuesEveryEntry() {
        Prefs.setAutoplay(ctx, false)
        share("Listen! ${TestEnv.watch("Vsunrise001")}")
        assertEquals(Role.HOST, Party.role.value)
        toast("Added: Sunrise Road")
        TestEnv.waitFor("the queue") { Party.state.value.queue.map { it.title } == listOf("Sunrise Road") }

        share("https://www.youtube.com/playlist?list=PLroadtrip1")
        toast("Added 5 songs from the playlist")
        // Six songs: the video shared first plus the playlist's five.
        TestEnv.waitFor("the playlist") { Party.state.value.queue.size == 6 }
    }

    @Test
    fun aGuestAndATextWithoutALinkAreRefused() {
        share("just words")
        toast("That isn't a YouTube link")
        assertEquals(Role.NONE, Party.role.value)

        Party.join(ctx, "127.0.0.1", "Bo")
        share(TestEnv.watch("Vsunrise001"))
        toast("Only the party host can add songs")
        assertEquals(Role.GUEST, Party.role.value)
        assertTrue(Party.state.value.queue.isEmpty())
    }
}

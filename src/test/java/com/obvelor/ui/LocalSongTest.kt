/*
 * Picks a WAV file through the activity-result path backed by a test document provider, then
 * checks the queued item, the toast and the tone that reaches the audio output. The provider only
 * answers the name query; the file's bytes come from the stream supplier that the test registers
 * on the content resolver. The Heard listener is added in the test and removed before leaving, so
 * the next test starts without it.
 */
package com.obvelor.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvelor.Party
import com.obvelor.TestEnv
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

/** Songs stored on the phone (job 6): picked in the search screen, queued, played. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class LocalSongTest {
    // Effects resume on the test's main thread, as on a phone, so the toast after a pick can show.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * This collects the left channel of every AudioTrack write while it is registered.
     */
    private val heard = TestEnv.Heard()

    @After
    fun leave() {
        ShadowAudioTrack.removeAudioDataListener(heard)
        TestEnv.leaveParty(rule.activity)
    }

    /** A document provider for one picked file, named as a file manager would name it. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        /**
         * The single row's display name is the URI's decoded last segment, "Campfire Song.wav";
         * the title asserted below is this name without its extension.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * The file is reported as WAV audio.
         */
        override fun getType(uri: Uri) = "audio/wav"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun aSongPickedOnThePhoneIsQueuedAndPlays() {
        ShadowAudioTrack.addAudioDataListener(heard)
        val uri = Uri.parse("content://com.obvelor.test.docs/Campfire%20Song.wav")
        // The authority matches the URI, so queries for the picked file reach Docs.
        Robolectric.setupContentProvider(Docs::class.java, "com.obvelor.test.docs")
        // Each open returns a new stream of a 20 s, 440 Hz tone.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { TestEnv.wav(20, 440).inputStream() }
        Party.startHost(rule.activity, "Test party", false)
        rule.waitUntil(3_000) { rule.onAllNodesWithText("Add songs").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Add songs").performScrollTo().performClick()
        rule.onNodeWithText("Songs on this phone").performClick()
        // The picker is not launched for real; its intent is captured and answered with the file's
        // URI, as if the user had chosen it.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))

        rule.waitUntil(5_000) { Party.state.value.queue.isNotEmpty() }
        assertEquals("Added 1 song", ShadowToast.getTextOfLatestToast())
        val song = Party.state.value.queue[0]
        assertEquals("Campfire Song" to "On this phone", song.title to song.artist)
        rule.waitUntil(10_000) { Party.state.value.let { it.playing && !it.loading } }
        // The tone is 440 Hz, and the window allows for error in the estimate from zero crossings
        // over the last 4000 samples.
        rule.waitUntil(5_000) { heard.pitch() in 420.0..460.0 }
    }
}

package com.obvelor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.obvelor.ui.MainActivity
import com.obvelor.ui.ShareActivity
import java.io.File
import java.nio.file.Path
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import youtube.YouTubeServer

/**
 * Starts the app as a phone would, with Robolectric as its host: the stand-in YouTube server runs, the
 * App is created and MainActivity launched, a text given as -Dshare=… is shared to ShareActivity, and a
 * picture of the screen goes to target/screens/. Run it with `mvn -B -q test -Dtest=StartApp` (README);
 * `mvn -B test` leaves it out. The Compose rule drives the frames, so the equaliser's endless bounce
 * doesn't hold the main looper.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = YouTubeServer.start(Path.of("stubs/youtube/catalog.tsv"), 0)
        System.setProperty("newpipe.youtube", server.baseUrl())
        val shared = System.getProperty("share").orEmpty()
        if (shared.isNotEmpty()) {
            Robolectric.buildActivity(
                ShareActivity::class.java,
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared),
            ).create()
            rule.waitUntil(10_000) { Party.state.value.queue.isNotEmpty() }
            shadowOf(Looper.getMainLooper()).idle()
            println("Shared \"$shared\": ${ShadowToast.getTextOfLatestToast()}")
            rule.waitUntil(10_000) { Party.state.value.let { it.playing && !it.loading } }
        }
        Thread.sleep(1_000) // thumbnails and the position
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(picture)) }
        val file = File("target/screens/${if (Party.role.value == Role.NONE) "home" else "party"}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app shows ${file.nameWithoutExtension}: ${file.absolutePath} (${picture.width}×${picture.height})")
        Party.host?.stop()
        Party.leave(rule.activity)
        server.stop()
    }
}

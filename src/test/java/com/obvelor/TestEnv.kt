package com.obvelor

import android.content.Context
import android.os.Looper
import java.nio.file.Path
import org.robolectric.Shadows.shadowOf
import youtube.YouTubeServer

/** Shared by the tests: the stand-in YouTube server on a free port, waiting on state, leaving a party. */
object TestEnv {
    val server: YouTubeServer by lazy {
        YouTubeServer.start(Path.of("stubs/youtube/catalog.tsv"), 0)
            .also { System.setProperty("newpipe.youtube", it.baseUrl()) }
    }

    fun watch(id: String) = "https://www.youtube.com/watch?v=$id"

    /** Runs the main looper and polls [done] until it holds, or fails after [ms]. */
    fun waitFor(what: String, ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Leaves any party and waits until its host engine has let its ports go. */
    fun leaveParty(ctx: Context) {
        val h = Party.host
        Party.leave(ctx)
        h?.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

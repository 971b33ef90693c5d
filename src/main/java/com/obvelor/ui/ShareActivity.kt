/*
 * Handles text shared from another app: finds a YouTube link in it, refuses guests, and starts
 * hosting a party if none exists. Resolving and queueing the link run on a background thread while
 * the activity finishes at once. Results are reported through toasts posted to the main thread.
 */
package com.obvelor.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.obvelor.Party
import com.obvelor.Prefs
import com.obvelor.Role
import com.obvelor.host.YouTube
import com.obvelor.host.toQueueItem

import kotlin.concurrent.thread

/** Shared from a YouTube app: resolve the link — song or playlist — and add it to the party,
 *  then get out of the way. */
class ShareActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or extra becomes an empty string, not null.
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        val full = YouTube.findUrl(text)
        val ctx = applicationContext
        if (full == null) {
            toast(ctx, "That isn't a YouTube link")
            finish()
            return
        }
        // Guests are turned away before any party is started.
        if (Party.role.value == Role.GUEST) {
            toast(ctx, "Only the party host can add songs")
            finish()
            return
        }
        if (Party.role.value == Role.NONE) {                   // start a party on demand
            Party.startHost(ctx, "${Prefs.name(ctx)}'s party")
            toast(ctx, "Party started. Adding song…")
        }
        // Resolving the link is blocking work, so it runs on a plain thread that uses the
        // application context and outlives this activity.
        thread(name = "ShareAdd") {
            try {
                val results = YouTube.resolveLink(full)
                // If no host exists by now, the thread ends without adding anything or showing a
                // toast.
                val host = Party.host ?: return@thread
                host.add(results.map { it.toQueueItem() }, false)
                val count = results.size
                // One result shows its title. Any other count, including 0, shows the playlist
                // message, for example "Added 0 songs from the playlist".
                toast(ctx, if (count == 1) "Added: ${results[0].title}" else "Added $count songs from the playlist")
            } catch (e: Exception) { toast(ctx, "Couldn't add that link") }
        }
        // Runs right after the thread starts, without waiting for it, so the user returns to the
        // sharing app.
        finish()
    }

    /**
     * Posts to the main looper because it is called from the worker thread; callers ignore the
     * returned Boolean from post.
     */
    private fun toast(ctx: Context, msg: String): Boolean =
        Handler(Looper.getMainLooper()).post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
}

package com.obvelor.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.obvelor.LocalMedia
import com.obvelor.Party

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** add a batch of picked files to the queue. we convert each picked uri to a
 * queue item off the main thread (on the io dispatcher), call host.add for the
 * whole group at once, show how many were added, then close the sheet. */
internal suspend fun addPickedSongs(ctx: Context, onClose: () -> Unit, uris: List<Uri>) {
    // map keeps pick order; an empty list still toasts "Added 0 songs".
    val converted = withContext(Dispatchers.IO) {
        uris.map { LocalMedia.toQueueItem(ctx, it) }
    }
    // with no host nothing is added, yet the toast and close still run.
    Party.host?.add(converted, false)
    Toast.makeText(
        ctx,
        "Added ${converted.size} ${if (converted.size == 1) "song" else "songs"}",
        Toast.LENGTH_SHORT
    ).show()
    onClose()
}

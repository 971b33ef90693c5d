package com.obvelor

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.util.UUID

/**
 * Turns a file the person picked from their phone into a queue item. Plays
 * through the same player as everything else; a local song is just a
 * different kind of source.
 *
 * The item is device-local: it isn't passed on when the host role moves to
 * another phone.
 */
object LocalMedia {

    /** Builds a queue item from a picked document URI. Blocks; call off the main thread. */
    fun toQueueItem(ctx: Context, uri: Uri): QueueItem {
        // Keeps read access to the URI after this session ends, so the queue entry stays playable
        // later.
        try {
            ctx.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {
            // Some providers hand out permissions that can't be persisted.
        }

        var title: String? = null
        var artist: String? = null
        var durationMs = 0L
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(ctx, uri)
            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            // A missing or non-numeric duration becomes 0.
            durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            // Unreadable tags are normal — we fall back to the filename below.
        } finally {
            mmr.release()
        }

        // The title falls back from the tag, to the file name without its last extension
        // ("mix.final.mp3" gives "mix.final"), then to "Song".
        if (title.isNullOrBlank()) title = displayName(ctx, uri)?.substringBeforeLast('.') ?: "Song"

        return QueueItem(
            id = UUID.randomUUID().toString(),
            title = title!!,
            artist = artist ?: "On this phone",
            durationMs = durationMs,
            thumb = null,
            source = Source.Local(uri.toString()),
        )
    }

    /**
     * Any query failure or empty cursor yields null.
     */
    private fun displayName(ctx: Context, uri: Uri): String? = try {
        ctx.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    } catch (_: Exception) {
        null
    }
}

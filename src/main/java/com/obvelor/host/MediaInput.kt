/*
 * Describes two ways to feed a MediaExtractor: open a content Uri directly, or read a
 * GrowingDownload through a MediaDataSource that blocks until the requested bytes exist. Callers
 * attach and later release; only Remote holds a file handle to close.
 */
package com.obvelor.host

import android.content.Context
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.net.Uri
import java.io.RandomAccessFile

/**
 * Where the media bytes live and how to hook the extractor up to them.
 */
sealed interface MediaInput {
    fun attach(ex: MediaExtractor, ctx: Context)
    fun release() {}

    class LocalFile(private val uri: Uri) : MediaInput {
        override fun attach(ex: MediaExtractor, ctx: Context) {
            ex.setDataSource(ctx, uri, null)
        }
    }

    class Remote(
        private val dl: GrowingDownload,
        private val isCancelled: () -> Boolean,
    ) : MediaInput {
        /**
         * Opened in read-only mode at construction, so the download's start must already have
         * created the file.
         */
        private val raf: RandomAccessFile = RandomAccessFile(dl.file, "r")

        override fun attach(ex: MediaExtractor, ctx: Context) {
            ex.setDataSource(object : MediaDataSource() {
                override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                    // Zero-length reads return at once instead of waiting in dl.read.
                    if (size == 0) return 0
                    return dl.read(raf, position, buffer, offset, size, isCancelled)
                }

                override fun getSize(): Long = dl.sizeOrUnknown()

                // Left empty so the handle is closed only by release.
                override fun close() {}
            })
        }

        override fun release() {
            raf.close()
        }
    }
}

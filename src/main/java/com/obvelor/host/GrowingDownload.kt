/*
 * Downloads a URL into a local file as a series of ranged POST requests on a background daemon
 * thread, while readers call read at the same time and block until the bytes they need have
 * arrived. start empties the file and launches run, which loops over chunks through fetch. fetch
 * writes each buffer at its file offset, then publishes the new downloaded count under lock and
 * wakes any waiters. The volatile flags done, failure and cancelled are shared by both sides and
 * end the loop as well as every wait.
 */
package com.obvelor.host

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.concurrent.thread
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper

/**
 * One YouTube file downloaded a chunk at a time in the background while
 * MediaExtractor already reads the part on disk.
 */
class GrowingDownload(
    private val url: String,
    val file: File,
    private val client: OkHttpClient,
) {
    /**
     * Expected length, taken from the URL's clen parameter; -1 when it is missing or not a number,
     * so the loop runs until a short chunk and sizeOrUnknown reports unknown until done.
     */
    val total: Long =
        Regex("[?&]clen=(\\d+)").find(url)?.groupValues?.get(1)?.toLongOrNull() ?: -1L

    /**
     * Bytes present on disk without gaps from offset 0; read treats every position below it as
     * readable.
     */
    @Volatile var downloaded = 0L
        private set
    /**
     * Set in run's finally on every exit path, so waiting readers never block on a thread that has
     * ended.
     */
    @Volatile var done = false
        private set
    @Volatile var failure: Throwable? = null
        private set
    @Volatile private var cancelled = false

    private val lock = Object()

    /**
     * Deletes and recreates the file so each download starts empty; returns this so it can be
     * chained.
     */
    fun start(): GrowingDownload {
        file.parentFile?.mkdirs()
        file.delete()
        file.createNewFile()
        thread(name = "Download", isDaemon = true) { run() }
        return this
    }

    /**
     * notifyAll wakes readers in read so they see cancelled right away instead of after their 200
     * ms timeout.
     */
    fun cancel() {
        cancelled = true
        synchronized(lock) { lock.notifyAll() }
    }

    private fun run() {
        try {
            RandomAccessFile(file, "rw").use { raf ->
                var offset = 0L
                var requestNo = 0
                while (!cancelled) {
                    if (total in 1..offset) break
                    // Inclusive range end. With a total of 2,500,000, the ranges are 0-1048575,
                    // 1048576-2097151 and 2097152-2499999, the last clamped to total-1.
                    val end = if (total > 0) min(offset + CHUNK, total) - 1 else offset + CHUNK - 1
                    requestNo++
                    val added = fetch(offset, end, requestNo, raf)
                    // A short or empty chunk means the server has no more data.
                    if (added == 0L || added < end - offset + 1) break
                    // Advancing by the bytes actually written makes the next range start right
                    // after the last one.
                    offset += added
                }
            }
        } catch (t: Throwable) {
            // Stored so read can rethrow it once a reader reaches a byte that was never
            // downloaded.
            failure = t
        } finally {
            done = true
            synchronized(lock) { lock.notifyAll() }
        }
    }

    /**
     * Streams one inclusive range into raf starting at start and returns the bytes written, which
     * is fewer than asked if cancelled mid-body.
     */
    private fun fetch(start: Long, end: Long, requestNo: Int, raf: RandomAccessFile): Long {
        val reqUrl = "$url&rn=$requestNo&range=$start-$end"
        val userAgent = if (YoutubeParsingHelper.isVisionOsStreamingUrl(reqUrl)) {
            YoutubeParsingHelper.getVisionOsUserAgent(null)
        } else {
            YouTube.USER_AGENT
        }
        val req = Request.Builder()
            .url(reqUrl)
            .post(BODY)
            .header("Accept-Encoding", "identity")
            .header("User-Agent", userAgent)
        // Web streaming URLs also get browser-style fetch headers.
        if (YoutubeParsingHelper.isWebStreamingUrl(reqUrl)) {
            req.header("Origin", "https://www.youtube.com")
                .header("Referer", "https://www.youtube.com/")
                .header("Sec-Fetch-Dest", "empty")
                .header("Sec-Fetch-Mode", "cors")
                .header("Sec-Fetch-Site", "cross-site")
        }

        var added = 0L
        client.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("YouTube returned HTTP ${resp.code}")
            val body = resp.body?.byteStream() ?: throw IOException("Empty response")
            val buf = ByteArray(64 * 1024)
            while (!cancelled) {
                val n = body.read(buf)
                if (n < 0) break
                raf.seek(start + added)
                raf.write(buf, 0, n)
                added += n
                // downloaded changes only after the write, so readers never see a count ahead of
                // the file.
                synchronized(lock) {
                    downloaded = start + added
                    lock.notifyAll()
                }
            }
        }
        return added
    }

    /**
     * Block until [position] has been downloaded, then read from the local file.
     * Fails when cancelled or when the download failed before reaching that byte;
     * returns -1 when it finished without reaching it.
     */
    fun read(
        raf: RandomAccessFile,
        position: Long,
        buffer: ByteArray,
        offset: Int,
        size: Int,
        isCancelled: () -> Boolean,
    ): Int {
        synchronized(lock) {
            // The timed wait polls isCancelled, which nothing here notifies.
            while (downloaded <= position && !done && !cancelled && !isCancelled()) {
                lock.wait(200)
            }
        }
        if (isCancelled() || cancelled) throw IOException("cancelled")
        val available = downloaded - position
        if (available <= 0) {
            // A failure surfaces only past the last good byte; earlier bytes still read normally.
            failure?.let { throw IOException("Download failed: ${it.message}", it) }
            return -1
        }
        // Returns at most what has arrived: with downloaded at 1,000,000, position 999,000 and
        // size 4096, it reads 1000 bytes.
        val n = min(size.toLong(), available).toInt()
        raf.seek(position)
        return raf.read(buffer, offset, n)
    }

    /**
     * Falls back to the final count once done, else -1.
     */
    fun sizeOrUnknown(): Long = if (total > 0) total else {
        if (done) downloaded else -1L
    }

    companion object {
        private val BODY = "x\u0000".toByteArray().toRequestBody()
        private const val CHUNK = 1024L * 1024L
    }
}

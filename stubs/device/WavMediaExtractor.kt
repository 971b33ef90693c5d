// Stand-in for the phone's media extractor (a device part; Robolectric's own never reads the app's data):
// a Robolectric shadow of MediaExtractor that reads a WAV file (RIFF, 16-bit PCM) from the app's
// MediaDataSource or from a content or file URI, as one "audio/raw" track. Registered for every test in
// src/test/resources/robolectric.properties.
package device

import android.content.Context
import android.media.MediaCodec
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaExtractor::class)
class WavMediaExtractor {
    private var source: MediaDataSource? = null
    private var rate = 0
    private var channels = 0
    private var dataStart = 0L
    private var frames = 0L
    private var frame = 0L

    @Implementation
    fun setDataSource(dataSource: MediaDataSource) {
        source = dataSource
        readHeader()
    }

    @Implementation
    fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Can't open $uri")
        setDataSource(object : MediaDataSource() {
            override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                if (position >= bytes.size) return -1
                val n = minOf(size.toLong(), bytes.size - position).toInt()
                System.arraycopy(bytes, position.toInt(), buffer, offset, n)
                return n
            }

            override fun getSize(): Long = bytes.size.toLong()

            override fun close() {}
        })
    }

    /** Walks the RIFF chunks for "fmt " and "data". */
    private fun readHeader() {
        val riff = read(0, 12)
        if (String(riff, 0, 4, Charsets.US_ASCII) != "RIFF" || String(riff, 8, 4, Charsets.US_ASCII) != "WAVE") {
            throw IOException("Not a WAV file")
        }
        var at = 12L
        while (true) {
            val head = ByteBuffer.wrap(read(at, 8)).order(ByteOrder.LITTLE_ENDIAN)
            val id = String(head.array(), 0, 4, Charsets.US_ASCII)
            val size = head.getInt(4).toLong() and 0xffffffffL
            if (id == "fmt ") {
                val fmt = ByteBuffer.wrap(read(at + 8, 16)).order(ByteOrder.LITTLE_ENDIAN)
                channels = fmt.getShort(2).toInt()
                rate = fmt.getInt(4)
                if (fmt.getShort(0).toInt() != 1 || fmt.getShort(14).toInt() != 16) throw IOException("Not 16-bit PCM")
            } else if (id == "data") {
                dataStart = at + 8
                frames = size / (2 * channels)
                return
            }
            at += 8 + size + (size and 1)
        }
    }

    /** Reads exactly [n] bytes at [position], waiting on the source as it needs. */
    private fun read(position: Long, n: Int): ByteArray {
        val out = ByteArray(n)
        var got = 0
        while (got < n) {
            val r = source!!.readAt(position + got, out, got, n - got)
            if (r < 0) throw IOException("WAV file ends early")
            got += r
        }
        return out
    }

    @Implementation
    fun getTrackCount(): Int = if (source == null) 0 else 1

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat {
        // DecodeSession's buffers: the raw PCM goes through the codec unchanged, 16 KiB at a time.
        ShadowMediaCodec.addDecoder(MIME, ShadowMediaCodec.CodecConfig(BUFFER, BUFFER) { input, output -> output.put(input) })
        return MediaFormat.createAudioFormat(MIME, rate, channels).apply {
            setLong(MediaFormat.KEY_DURATION, frames * 1_000_000 / rate)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BUFFER)
        }
    }

    /**
     * The index is ignored and nothing is recorded, so samples can be read without selecting a
     * track, unlike Android's extractor, which reads only from tracks that were selected.
     */
    @Implementation
    fun selectTrack(index: Int) {}

    @Implementation
    fun seekTo(timeUs: Long, mode: Int) {
        frame = (timeUs * rate / 1_000_000).coerceIn(0, frames)
    }

    @Implementation
    fun readSampleData(byteBuf: ByteBuffer, offset: Int): Int {
        if (frame >= frames) return -1
        val frameBytes = 2 * channels
        val n = minOf(SAMPLE_FRAMES, frames - frame, ((byteBuf.limit() - offset) / frameBytes).toLong()).toInt()
        val bytes = read(dataStart + frame * frameBytes, n * frameBytes)
        for (i in bytes.indices) byteBuf.put(offset + i, bytes[i])
        return bytes.size
    }

    @Implementation
    fun getSampleTime(): Long = if (frame >= frames) -1 else frame * 1_000_000 / rate

    @Implementation
    fun getSampleFlags(): Int = MediaCodec.BUFFER_FLAG_KEY_FRAME

    @Implementation
    fun advance(): Boolean {
        frame = minOf(frames, frame + SAMPLE_FRAMES)
        return frame < frames
    }

    @Implementation
    fun release() {
        source = null
    }

    companion object {
        const val MIME = "audio/raw"
        private const val BUFFER = 16 * 1024
        /** Frames handed out per sample: 1024, a typical compressed frame's worth. */
        private const val SAMPLE_FRAMES = 1024L
    }
}

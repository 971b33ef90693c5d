// Stand-in for the phone's audio output (a device): a Robolectric shadow of AudioTrack that takes
// 16-bit writes and plays them at the track's sample rate, blocking while its buffer is full, so the
// playback head follows time as on a phone. What it plays reaches ShadowAudioTrack's data listeners.
// Registered for every test in src/test/resources/robolectric.properties.
package device

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var head = 0.0
    private var lastNs = 0L
    private var playing = false

    @Implementation
    override fun play() {
        super.play()
        synchronized(this) { advance(); playing = true }
    }

    @Implementation
    protected fun native_pause() {
        synchronized(this) { advance(); playing = false }
    }

    @Implementation
    override fun flush() {
        super.flush()
        synchronized(this) { written = head.toLong() }
    }

    /** Moves the head on by the frames that played since it was last looked at. */
    private fun advance() {
        val now = System.nanoTime()
        if (playing) head = minOf(written.toDouble(), head + (now - lastNs) * track.sampleRate / 1e9)
        lastNs = now
    }

    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        val frames = sizeInShorts / track.channelCount
        // A blocking write waits while the buffer can't take the frames.
        while (true) {
            synchronized(this) {
                advance()
                if (written + frames - head <= track.bufferSizeInFrames || !isBlocking) break
            }
            Thread.sleep(2)
        }
        val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts)
        native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking)
        synchronized(this) { written += frames }
        return sizeInShorts
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = synchronized(this) { advance(); head.toInt() }
}

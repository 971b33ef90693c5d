package com.obvelor.net

import com.obvelor.audio.Chunk
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wire format.
 *
 * Audio packet (T_AUDIO): u8 type | u32 payloadLen | i64 playAt | i32 rate | pcm LE i16[]
 * Text packet: u8 type | u32 len | utf-8 bytes
 *
 * Control packets are length-prefixed the same way so the receiver reads one
 * exact frame per call.
 */
object Proto {
    const val DISCOVERY_PORT = 45454
    const val CLOCK_PORT = 45455
    const val STREAM_PORT = 45456

    const val BEACON_PREFIX = "SYNCSPK1"

    const val T_HELLO = 1
    const val T_STATE = 2
    const val T_AUDIO = 3
    const val T_FLUSH = 4
    const val T_HANDOVER = 5
    const val T_MOVE = 6

    const val CLOCK_MAGIC = 0x53594E43 // "SYNC"

    class Frame(val type: Int, val payload: ByteArray)

    /**
     * Header fields are big-endian (the ByteBuffer default) while PCM samples are little-endian.
     */
    fun encodeAudio(c: Chunk): ByteArray {
        val pcmBytes = c.pcm.size * 2
        val buf = ByteBuffer.allocate(1 + 4 + 8 + 4 + pcmBytes)
        buf.put(T_AUDIO.toByte())
        /**
         * Length covers only the payload after the 5-byte type and length header. For example, 100
         * samples give 8 + 4 + 200 = 212.
         */
        buf.putInt(8 + 4 + pcmBytes)
        buf.putLong(c.playAt)
        buf.putInt(c.sampleRate)
        /**
         * slice() starts at the current position, byte 17, so the samples land right after the
         * header.
         */
        buf.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(c.pcm)
        return buf.array()
    }

    fun decodeAudio(payload: ByteArray): Chunk {
        val buf = ByteBuffer.wrap(payload)
        val playAt = buf.long
        val rate = buf.int
        // Samples fill whatever follows the 12-byte playAt and rate header. An odd trailing byte
        // is dropped.
        val n = (payload.size - 12) / 2
        val pcm = ShortArray(n)
        buf.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
        return Chunk(playAt, rate, pcm)
    }

    fun encodeFlush(cutAt: Long): ByteArray {
        val buf = ByteBuffer.allocate(1 + 4 + 8)
        buf.put(T_FLUSH.toByte()); buf.putInt(8); buf.putLong(cutAt)
        return buf.array()
    }

    fun encodeText(type: Int, text: String): ByteArray {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val buf = ByteBuffer.allocate(1 + 4 + bytes.size)
        buf.put(type.toByte()); buf.putInt(bytes.size); buf.put(bytes)
        return buf.array()
    }

    /** Reads one frame from the stream, blocking. */
    fun readFrame(input: DataInputStream): Frame {
        val type = input.readUnsignedByte()
        val len = input.readInt()
        // Checked before allocating, so a negative length or one over 8 MiB fails instead of
        // allocating.
        require(len in 0..(8 * 1024 * 1024)) { "bad frame length $len" }
        val payload = ByteArray(len)
        input.readFully(payload)
        return Frame(type, payload)
    }
}

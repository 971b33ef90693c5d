/*
 * Joins a host as a guest over TCP: it sends a hello frame carrying the guest's name, then reads
 * frames in a loop. State frames go to onState, audio frames go into the ChunkBuffer that
 * SyncPlayer drains using ClockClient's offset, and flush frames trim that buffer. start launches
 * the clock, the player and a daemon network thread, and stop tears them down. After a failure the
 * loop clears the buffer and retries every 1.5 s until it is stopped or a handover or move frame
 * arrives.
 */
package com.obvelor.guest

import com.obvelor.PartyState
import com.obvelor.audio.ChunkBuffer
import com.obvelor.audio.SyncPlayer
import com.obvelor.net.ClockClient
import com.obvelor.net.Proto
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.json.JSONObject

class GuestEngine(
    private val hostIp: String,
    private val myName: String,
    private val onState: (PartyState) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onHandover: (String) -> Unit = {},
    private val onMove: (String) -> Unit = {},
) {
    private val buffer = ChunkBuffer()
    private val clock = ClockClient(InetAddress.getByName(hostIp))
    val player = SyncPlayer(buffer) { clock.estimator.offsetNs }
    @Volatile private var running = true
    @Volatile private var socket: Socket? = null

    // Estimated host time is the local nanoTime plus the clock offset; until an offset exists the
    // offset counts as 0, so local time is returned.
    fun hostNow(): Long = System.nanoTime() + (clock.estimator.offsetNs ?: 0L)

    // An error bound of Long.MAX_VALUE means there is no estimate yet and is reported as null;
    // otherwise nanoseconds become milliseconds, e.g. 2_500_000 ns gives 2.5.
    fun clockErrorMs(): Double? =
        clock.estimator.errorBoundNs.let { if (it == Long.MAX_VALUE) null else it / 1e6 }

    fun start() {
        clock.start()
        player.start()
        thread(isDaemon = true, name = "GuestNet") { netLoop() }
    }

    fun stop() {
        // running is cleared before the socket is closed, so the exception this causes in netLoop
        // makes the catch return instead of retrying.
        running = false
        try { socket?.close() } catch (_: Exception) {}
        clock.close()
        player.stop()
    }

    private fun netLoop() {
        var hadConnected = false
        while (running) {
            try {
                onStatus(if (hadConnected) "Reconnecting…" else "Connecting…")
                // The socket is published to the field before connecting so that stop can close it
                // even while connect is blocking.
                val sock = Socket().also { socket = it }
                sock.tcpNoDelay = true
                sock.receiveBufferSize = 512 * 1024
                // A connect timeout of 4000 ms or a refused connection lands in the catch below,
                // which pauses and retries.
                sock.connect(InetSocketAddress(hostIp, Proto.STREAM_PORT), 4000)
                val out = sock.getOutputStream()
                // Introduce ourselves to the host by name.
                out.write(Proto.encodeText(Proto.T_HELLO, JSONObject().put("name", myName).toString()))
                out.flush()
                hadConnected = true
                onStatus("")
                val inp = DataInputStream(BufferedInputStream(sock.getInputStream(), 256 * 1024))
                while (running) {
                    val f = Proto.readFrame(inp)
                    when (f.type) {
                        Proto.T_STATE -> onState(PartyState.fromJson(String(f.payload, Charsets.UTF_8)))
                        Proto.T_AUDIO -> buffer.add(Proto.decodeAudio(f.payload))
                        // The flush payload is read as an 8-byte long in ByteBuffer's default
                        // big-endian order.
                        Proto.T_FLUSH -> buffer.flush(ByteBuffer.wrap(f.payload).long)
                        // Handover and move frames clear running, so the loop ends after this
                        // frame, the finally block closes the socket, and no reconnect follows.
                        Proto.T_HANDOVER -> { running = false; onHandover(String(f.payload, Charsets.UTF_8)) }
                        Proto.T_MOVE -> { running = false; onMove(JSONObject(String(f.payload, Charsets.UTF_8)).getString("ip")) }
                    }
                }
            } catch (_: Exception) {
                if (!running) return
                buffer.clear() // start fresh on the next connection
                onStatus(if (hadConnected) "Lost the host. Reconnecting…" else "Can't reach the host. Retrying…")
                try { Thread.sleep(1500) } catch (_: InterruptedException) {}
            } finally {
                try { socket?.close() } catch (_: Exception) {}
            }
        }
    }
}

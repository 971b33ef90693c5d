/*
 * Guest side of the clock sync: each pass sends a timestamped probe to the host's clock port,
 * waits for the reply that echoes that same send time, and feeds the four timestamps to estimator,
 * which other threads read for the offset. A lost reply times out after 300 ms and the loop simply
 * probes again. close() clears running and closes the socket, which unblocks receive so run can
 * exit.
 */
package com.obvelor.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer

/** Guest side: polls the host clock server and feeds a [ClockEstimator]. */
class ClockClient(private val host: InetAddress) : Thread("ClockClient") {
    private val socket = DatagramSocket().apply { soTimeout = 300 }
    val estimator = ClockEstimator()
    @Volatile private var running = true

    init { isDaemon = true }

    override fun run() {
        val buf = ByteArray(64)
        val packet = DatagramPacket(buf, buf.size)
        var sent = 0
        while (running) {
            try {
                val t1 = System.nanoTime()
                // The request is 12 bytes, the magic int then t1 as a long, exactly the minimum
                // ClockServer accepts.
                val req = ByteBuffer.allocate(12)
                    .putInt(Proto.CLOCK_MAGIC).putLong(t1).array()
                socket.send(DatagramPacket(req, req.size, host, Proto.CLOCK_PORT))
                sent++
                // Drain until we get OUR reply; ignore stale replies from earlier t1s.
                while (true) {
                    packet.length = buf.size
                    socket.receive(packet)
                    val t4 = System.nanoTime()
                    val resp = ByteBuffer.wrap(buf, 0, packet.length)
                    // A full reply is 28 bytes (magic, echoed t1, t2, t3); shorter or foreign
                    // packets are skipped and the wait continues.
                    if (packet.length < 28 || resp.int != Proto.CLOCK_MAGIC) continue
                    if (resp.long == t1) {
                        val t2 = resp.long
                        val t3 = resp.long
                        estimator.add(t1, t2, t3, t4)
                        break
                    }
                }
            } catch (_: SocketTimeoutException) {
            } catch (_: Exception) {
                // After close() the socket throws here; with running false the thread ends instead
                // of sleeping and retrying.
                if (!running) return
            }
            // Burst quickly at the start, then ease off.
            sleepQuietly(if (sent < 40) 40 else 250)
        }
    }

    fun close() {
        running = false
        socket.close()
    }

    private fun sleepQuietly(ms: Long) {
        try { sleep(ms) } catch (_: InterruptedException) {}
    }
}

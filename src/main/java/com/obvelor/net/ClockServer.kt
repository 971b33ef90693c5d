/*
 * Host side of the clock sync: a daemon thread receives each probe on the clock port, stamps t2
 * right after receive returns, and answers the sender with the magic, the echoed t1, t2 and a
 * fresh t3. Malformed packets get no reply, and close() ends run by closing the socket.
 */
package com.obvelor.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/** Host side: answers UDP time probes with the host monotonic clock. */
class ClockServer : Thread("ClockServer") {
    /**
     * The socket is created unbound because reuseAddress only takes effect if it is set before
     * bind.
     */
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(Proto.CLOCK_PORT))
    }

    init { isDaemon = true }

    override fun run() {
        val buf = ByteArray(64)
        val packet = DatagramPacket(buf, buf.size)
        while (!socket.isClosed) {
            try {
                packet.length = buf.size
                socket.receive(packet)
                val t2 = System.nanoTime()
                val req = ByteBuffer.wrap(buf, 0, packet.length)
                if (packet.length < 12 || req.int != Proto.CLOCK_MAGIC) continue
                val t1 = req.long
                val resp = ByteBuffer.allocate(28)
                    .putInt(Proto.CLOCK_MAGIC)
                    .putLong(t1)
                    .putLong(t2)
                    .putLong(System.nanoTime()) // t3: as late as possible before send
                socket.send(DatagramPacket(resp.array(), 28, packet.socketAddress))
            } catch (_: Exception) {
                if (socket.isClosed) return
            }
        }
    }

    fun close() = socket.close()
}

package com.obvelor.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** Host side: broadcasts a small discovery beacon once a second. */
class Beacon(private val partyName: String) : Thread("Beacon") {
    @Volatile private var running = true

    init { isDaemon = true }

    override fun run() {
        val socket = DatagramSocket().apply { broadcast = true }
        // Fields are magic, port and party name; the listener splits with limit 3, so a name
        // containing '|' arrives intact.
        val payload = "${Proto.BEACON_PREFIX}|${Proto.STREAM_PORT}|$partyName".toByteArray()
        while (running) {
            // Send to likely interface broadcasts plus the all-ones fallback, or only to the
            // address the obvelor.beacon setting names (unset on a phone).
            val targets = System.getProperty("obvelor.beacon")?.let { listOf(InetAddress.getByName(it)) }
                ?: (NetUtil.broadcastAddresses() +
                InetAddress.getByName("255.255.255.255")).distinct()
            for (target in targets) {
                try {
                    // A failed send to one target is dropped so the remaining targets still get
                    // this round's beacon.
                    socket.send(DatagramPacket(payload, payload.size, target, Proto.DISCOVERY_PORT))
                } catch (_: Exception) {
                }
            }
            try {
                sleep(1000)
            } catch (_: InterruptedException) {
            }
        }
        socket.close()
    }

    fun close() {
        running = false
        // Interrupt wakes the one-second sleep so the loop sees running = false without waiting it
        // out.
        interrupt()
    }
}

/*
 * Guest side of discovery: holds a Wi-Fi multicast lock while listening for beacons on the
 * discovery port, keeps one entry per sender IP, drops entries silent for over 4 seconds, and
 * hands the current list to onUpdate on each pass. close() clears running and closes the socket so
 * the blocked receive throws and the lock is released.
 */
package com.obvelor.net

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

/** Guest side: listens for host beacons and reports what it finds. */
class DiscoveryListener(context: Context, private val onUpdate: (List<FoundHost>) -> Unit) :
    Thread("Discovery") {

    /**
     * Without this lock the Wi-Fi stack may filter broadcast packets; with reference counting off,
     * one release frees it.
     */
    private val lock: WifiManager.MulticastLock =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createMulticastLock("obvelor-discovery")
            .apply { setReferenceCounted(false) }

    private var socket: DatagramSocket? = null
    @Volatile private var running = true

    init { isDaemon = true }

    override fun run() {
        lock.acquire()
        val seen = mutableMapOf<String, FoundHost>()
        try {
            socket = DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                soTimeout = 1000
                bind(InetSocketAddress(Proto.DISCOVERY_PORT))
            }
            val buf = ByteArray(512)
            val packet = DatagramPacket(buf, buf.size)
            while (running) {
                try {
                    packet.length = buf.size
                    socket!!.receive(packet)
                    val text = String(buf, 0, packet.length)
                    // limit = 3 keeps any '|' in the party name, so "P|9000|A|B" yields the name
                    // "A|B".
                    val parts = text.split("|", limit = 3)
                    if (parts.size == 3 && parts[0] == Proto.BEACON_PREFIX) {
                        val ip = packet.address.hostAddress ?: continue
                        seen[ip] = FoundHost(
                            name = parts[2],
                            ip = ip,
                            port = parts[1].toIntOrNull() ?: Proto.STREAM_PORT,
                            seenAt = System.currentTimeMillis(),
                        )
                    }
                } catch (_: SocketTimeoutException) {
                }
                // Runs after every packet or 1 s timeout, so stale hosts vanish and onUpdate fires
                // even when no beacons arrive.
                val now = System.currentTimeMillis()
                seen.values.removeAll { now - it.seenAt > 4000 }
                onUpdate(seen.values.toList())
            }
        } catch (e: Exception) {
            // close() makes receive throw on purpose; anything else stops discovery.
            if (running) Log.e("Discovery", "listener stopped", e)
        } finally {
            socket?.close()
            if (lock.isHeld) lock.release()
        }
    }

    fun close() {
        running = false
        socket?.close()
    }
}

/*
 * Lists this device's up, non-loopback, non-virtual interfaces, skipping rmnet-named ones, and
 * derives from them its IPv4 addresses and broadcast addresses.
 */
package com.obvelor.net

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

object NetUtil {
    /** LAN IPv4 addresses of this device, most "normal" first. */
    fun localIps(): List<String> =
        interfaces()
            .flatMap { it.interfaceAddresses }
            .mapNotNull { it.address as? Inet4Address }
            .mapNotNull { it.hostAddress }
            .sortedBy { ip ->
                when {
                    // Ranks 192.168.x first, then 10.x, then the rest; the sort is stable, so ties
                    // keep interface order.
                    ip.startsWith("192.168.") -> 0
                    ip.startsWith("10.") -> 1
                    else -> 2
                }
            }

    /** Interface broadcast addresses, used by the host's discovery beacon. */
    fun broadcastAddresses(): List<InetAddress> =
        interfaces()
            .flatMap { it.interfaceAddresses }
            .mapNotNull { it.broadcast }

    private fun interfaces(): List<NetworkInterface> = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual && !it.name.startsWith("rmnet") }
    } catch (_: Exception) {
        // Any failure listing interfaces yields an empty list, so both public functions then
        // return empty lists.
        emptyList()
    }
}

/*
 * A discovered host with its name, IP, stream port and last-seen time.
 */
package com.obvelor.net

data class FoundHost(val name: String, val ip: String, val port: Int, val seenAt: Long)

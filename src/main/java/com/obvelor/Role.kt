/*
 * Declares three roles a device can take: none, host or guest.
 */
package com.obvelor

enum class Role { NONE, HOST, GUEST }

/*
 * Party keeps one process-wide role and sends UI calls to either a HostEngine or a GuestEngine,
 * never both at once. Every start path calls leave first, then creates one engine whose callbacks
 * feed the state and status flows, and starts PartyService. Handing the host role over spans two
 * devices: transferTo runs on the old host, and becomeHost runs on the guest that receives the
 * handover.
 */
package com.obvelor

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.obvelor.guest.GuestEngine
import com.obvelor.host.HostEngine
import com.obvelor.net.NetUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-level party/engine controller (process lifetime). */
object Party {
    private val _role = MutableStateFlow(Role.NONE)
    val role = _role.asStateFlow()

    private val _state = MutableStateFlow(PartyState())
    val state = _state.asStateFlow()

    private val _status = MutableStateFlow("")
    val status = _status.asStateFlow()

    var host: HostEngine? = null
        private set

    private var guest: GuestEngine? = null

    private val main = Handler(Looper.getMainLooper())

    /**
     * On a guest this is the engine's estimate of the host's clock; a host, or no party at all,
     * uses the local nanoTime directly.
     */
    fun hostNow(): Long = guest?.hostNow() ?: System.nanoTime()

    /**
     * The host is the clock reference, so its error is zero; with no role this returns null.
     */
    fun clockErrorMs(): Double? = if (host != null) 0.0 else guest?.clockErrorMs()

    /**
     * Reports 0.0 when neither engine exists.
     */
    fun syncErrorMs(): Double = (host?.player ?: guest?.player)?.lastErrorMs ?: 0.0

    /**
     * Autoplay defaults to the saved preference, but becomeHost passes the handover's value
     * instead.
     */
    fun startHost(ctx: Context, partyName: String, autoplay: Boolean = Prefs.autoplay(ctx)) {
        leave(ctx)
        _state.value = PartyState(partyName = partyName)
        val app = ctx.applicationContext
        val h = HostEngine(app, partyName, autoplay) { st -> _state.value = st }
        h.player.userDelayMs = Prefs.delayMs(ctx)
        h.start()
        host = h
        _role.value = Role.HOST
        PartyService.start(ctx, "Hosting \"$partyName\"")
    }

    fun join(ctx: Context, hostIp: String, myName: String) {
        leave(ctx)
        bindToWifi(ctx)
        _state.value = PartyState()
        val app = ctx.applicationContext
        // onMove rejoins only while still a guest, so a leave or handover that happens before the
        // posted callback runs is not undone.
        val g = GuestEngine(hostIp, myName,
            onState = { st -> _state.value = st },
            onStatus = { s -> _status.value = s },
            onHandover = { json -> main.post { becomeHost(app, json) } },
            onMove = { newIp -> main.post { if (role.value == Role.GUEST) join(app, newIp, myName) } },
        )
        g.player.userDelayMs = Prefs.delayMs(ctx)
        g.start()
        guest = g
        _role.value = Role.GUEST
        PartyService.start(ctx, "Connected to the party")
    }

    /**
     * Hands the host role to [connId]: the current host engine composes a handover
     * (queue + position) and tells that guest; Party then joins the same party as a
     * guest of the new host. The callback gets the new host's IP, or null if that
     * guest is no longer connected.
     */
    fun transferTo(ctx: Context, connId: String, name: String) {
        val h = host ?: return
        val app = ctx.applicationContext
        h.handover(connId) { hostIp ->
            main.post {
                // This is an identity check on the engine captured above, so a host restarted or
                // left meanwhile counts as changed.
                if (host !== h) return@post          // party changed underneath us
                if (hostIp == null) {
                    Toast.makeText(app, "$name is no longer connected", Toast.LENGTH_SHORT).show()
                    return@post
                }
                Toast.makeText(app, "$name is the host now", Toast.LENGTH_SHORT).show()
                // The check is repeated after the 700 ms wait, so leaving or rehosting during the
                // delay cancels the rejoin.
                main.postDelayed({
                    // Join the new host as a guest after a short delay.
                    if (host === h) join(app, hostIp, Prefs.name(app))
                }, 700)
            }
        }
    }

    /** Takes over as host from a handover sent by the old host. */
    private fun becomeHost(ctx: Context, json: String) {
        // A handover that arrives after the user left, or after they already became host, is
        // ignored.
        if (role.value != Role.GUEST) return
        // A handover that fails to parse is dropped, and the device stays a guest.
        val ho = try { Handover.fromJson(json) } catch (_: Exception) { return }
        startHost(ctx, ho.partyName, ho.autoplay)
        // Restore must follow startHost, because startHost calls leave and creates the engine that
        // host now points to.
        host?.restore(ho)
        Toast.makeText(ctx, "You're the host now", Toast.LENGTH_LONG).show()
    }

    fun leave(ctx: Context) {
        // Stop can block; keep it off the UI thread.
        host?.let { h -> Thread { h.stop() }.start() }
        guest?.let { g -> Thread { g.stop() }.start() }
        // References are cleared at once while the stops finish on their own threads, so a new
        // engine can start before the old one has stopped.
        host = null; guest = null
        _role.value = Role.NONE
        _status.value = ""
        _state.value = PartyState()
        unbindWifi(ctx)
        PartyService.stop(ctx)
    }

    fun setDelay(ctx: Context, ms: Int) {
        Prefs.setDelayMs(ctx, ms)
        host?.player?.userDelayMs = ms
        guest?.player?.userDelayMs = ms
    }

    fun setAutoplay(ctx: Context, on: Boolean) {
        Prefs.setAutoplay(ctx, on)
        host?.setAutoplay(on)
    }

    fun localIps(): List<String> = NetUtil.localIps()

    private fun bindToWifi(ctx: Context) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        // Uses the first network with Wi-Fi transport; if none is found, the process stays
        // unbound.
        val wifi = cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: return
        cm.bindProcessToNetwork(wifi)
    }

    private fun unbindWifi(ctx: Context) {
        ctx.getSystemService(ConnectivityManager::class.java)?.bindProcessToNetwork(null)
    }
}

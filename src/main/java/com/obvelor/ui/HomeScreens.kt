/*
 * Builds the opening screen and the join screen of an app in which phones on one network play the
 * same song together. HomeScreen keeps the typed name in saveable state and stores it through
 * Prefs. Either button then asks for notification permission and goes on at once: "Start a party"
 * begins hosting through Party.startHost, and "Join a party" hands off to the caller's onJoin.
 * JoinScreen runs a DiscoveryListener only while it is on screen and lists each found host as a
 * card. Tapping a card, or entering a valid-looking IP by hand, calls Party.join with the name
 * Prefs holds.
 */
package com.obvelor.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvelor.Party
import com.obvelor.Prefs
import com.obvelor.net.DiscoveryListener
import com.obvelor.net.FoundHost

/** POST_NOTIFICATIONS prompt (Android 13+). Call the returned lambda on a user tap. */
@Composable
private fun rememberNotificationPermission(): () -> Unit {
    // The result callback is empty, so granting or denying the permission changes nothing here,
    // and the app carries on either way.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keying on the launcher hands back the same lambda on every recomposition until the launcher
    // itself changes.
    return remember(launcher) {
        {
            // The runtime notification permission exists only from Android 13, so on older
            // versions the lambda does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

/** EQ glyph + bold wordmark. */
@Composable
fun Wordmark() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        EqBars(false, barHeight = 18.dp, barWidth = 4.dp)
        Spacer(Modifier.width(10.dp))
        Text("obvelor", fontSize = 19.sp, fontWeight = FontWeight.Bold, fontFamily = display)
    }
}

@Composable
fun HomeScreen(onJoin: () -> Unit) {
    val context = LocalContext.current
    // Prefs is read only for the first value, and rememberSaveable then keeps the edited name
    // across configuration changes.
    var name by rememberSaveable { mutableStateOf(Prefs.name(context)) }
    val requestNotifications = rememberNotificationPermission()
    Column(
        Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp, vertical = 20.dp)
    ) {
        Wordmark()
        Spacer(Modifier.weight(1f))
        Text(
            buildAnnotatedString {
                append("Every phone.\n")
                withStyle(SpanStyle(color = accent)) { append("One speaker.") }
            },
            fontSize = 46.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = display,
            lineHeight = 48.sp,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "Phones on the same Wi-Fi or hotspot play the same song at the same moment.",
            color = muted, fontSize = 16.sp, lineHeight = 22.sp,
        )
        Spacer(Modifier.height(36.dp))
        Label("Your name")
        Spacer(Modifier.height(8.dp))
        // Each edit is cut to its first 24 characters, so a longer paste keeps only the first 24.
        Field(name, { name = it.take(24) }, "So friends know it's you", Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
        BigButton("Start a party", {
            // A blank or whitespace-only name becomes "Party", which is also saved, so the host
            // title reads "Party's party".
            val n = name.trim().ifBlank { "Party" }
            Prefs.setName(context, n)
            // The permission prompt is launched without waiting for an answer, so hosting starts
            // while the dialog may still be open.
            requestNotifications()
            Party.startHost(context, "$n's party")
        })
        Spacer(Modifier.height(10.dp))
        BigButton("Join a party", {
            // The "Guest" fallback is saved so that JoinScreen, which reads the name from Prefs,
            // always gets a non-blank name.
            val n = name.trim().ifBlank { "Guest" }
            Prefs.setName(context, n)
            requestNotifications()
            onJoin()
        }, primary = false)
    }
}

@Composable
fun JoinScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Plain remember rather than rememberSaveable, so after a configuration change the list starts
    // empty and refills from discovery.
    val hosts = remember { mutableStateOf(listOf<FoundHost>()) }
    var manualIp by rememberSaveable { mutableStateOf("") }
    BackHandler(onBack = onBack)

    fun join(ip: String) {
        // The name comes from Prefs, so it is the one HomeScreen saved just before navigating
        // here.
        Party.join(context, ip.trim(), Prefs.name(context))
    }

    // Host discovery lives exactly as long as this screen.
    DisposableEffect(Unit) {
        // Each callback replaces the whole list, so hosts that drop out of a discovery result
        // disappear from the screen.
        val listener = DiscoveryListener(context) { hosts.value = it }
        listener.start()
        // Closing the listener when the screen leaves composition stops discovery for good, and a
        // fresh listener starts if the screen returns.
        onDispose { listener.close() }
    }

    Column(
        Modifier.fillMaxSize().imePadding().padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        TileButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
        Spacer(Modifier.height(24.dp))
        Text("Join a party", fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            EqBars(true, barHeight = 12.dp, barWidth = 2.5.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                if (hosts.value.isEmpty()) "Looking on this network" else "Tap a party to join",
                color = muted, fontSize = 15.sp,
            )
        }
        Spacer(Modifier.height(20.dp))
        LazyColumn(Modifier.weight(1f)) {
            // Keying rows by IP lets Compose keep each card's identity as the discovered list is
            // replaced.
            items(hosts.value, key = { it.ip }) { host ->
                JoinCard(host.name, host.ip, null) {
                    join(host.ip)
                }
            }
            // The help card is shown only while no host has been found, sitting above the manual
            // entry field.
            if (hosts.value.isEmpty()) {
                item {
                    Text(
                        "No party found yet. Make sure the host has started one, then ask them to read you their address — or type it below.",
                        color = muted, fontSize = 14.sp, lineHeight = 20.sp,
                        modifier = Modifier
                            .padding(bottom = 16.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(surface2)
                            .padding(16.dp),
                    )
                }
            }
        }
        Label("Or enter the host's IP")
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Field(manualIp, { manualIp = it.filter { c -> c.isDigit() || c == '.' }.take(15) },
                "192.168.43.1", Modifier.weight(1f), KeyboardType.Decimal)
            Spacer(Modifier.width(10.dp))
            val ok = manualIp.count { it == '.' } == 3 && !manualIp.endsWith(".")
            // When the address is not ok, the button is drawn in surface2 and clicks are disabled,
            // so join never gets that text.
            Box(
                Modifier.size(56.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (ok) accent else surface2)
                    .clickable(enabled = ok) { join(manualIp) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowForward, "Join", tint = if (ok) ink else muted) }
        }
    }
}

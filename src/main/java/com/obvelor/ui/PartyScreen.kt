/*
 * Shows the running party to a host or a guest and rebuilds itself from the Party object's flows.
 * The party state, role and status are collected with lifecycle awareness. A local ticker re-reads
 * host time, so the playback position and the sync figures keep moving between state updates. Host
 * controls appear only when Party.host is non-null; the role sets only the wording and which extra
 * lines show. Taps go straight to Party or to the host engine, and the whole screen gives way to
 * SearchScreen while songs are being added.
 */
package com.obvelor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obvelor.Party
import com.obvelor.Prefs
import com.obvelor.Role
import kotlinx.coroutines.delay

/** The running party: now playing, the queue, listeners and settings; the host also controls playback. */
@Composable
fun PartyScreen() {
    val context = LocalContext.current
    // The State object itself is kept alongside the delegated read below, so it can be handed to
    // each queue row.
    val stateDelegate = Party.state.collectAsStateWithLifecycle()
    val state by stateDelegate
    // collectAsStateWithLifecycle stops collecting while the screen is below the started state and
    // resumes with the latest value.
    val role by Party.role.collectAsStateWithLifecycle()
    val status by Party.status.collectAsStateWithLifecycle()
    val isHost = role == Role.HOST
    // Party.host is read on each recomposition rather than collected, and every host-only control
    // below checks that it is non-null.
    val host = Party.host
    // rememberSaveable keeps the search view open across configuration changes such as rotation.
    var searching by rememberSaveable { mutableStateOf(false) }
    // Both settings start from the saved preferences and are then held locally, so the shown value
    // changes on tap without rereading the preferences.
    var delayMs by remember { mutableIntStateOf(Prefs.delayMs(context)) }
    var savedAutoplay by remember { mutableStateOf(Prefs.autoplay(context)) }
    // Host time, re-read twice a second so the position and the sync figures tick while shown.
    var now by remember { mutableLongStateOf(Party.hostNow()) }
    // This effect is launched before the early return below, so the ticker keeps running while
    // search is open and stops only when PartyScreen leaves composition.
    LaunchedEffect(Unit) {
        while (true) { delay(500); now = Party.hostNow() }
    }

    // Search needs the host engine, so a guest with searching still set just sees the party.
    if (searching && host != null) {
        SearchScreen { searching = false }
        // Returning here skips the rest of the screen, so only the search view is composed.
        return
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Wordmark()
                    Spacer(Modifier.height(8.dp))
                    Text(
                        state.partyName, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(if (isHost) "You're the host" else "You're a guest", color = muted, fontSize = 14.sp)
                }
                // Leave calls Party.leave straight away, with no confirmation step.
                TileButton(Icons.Filled.Close, "Leave", { Party.leave(context) })
            }
            // The status line shows only for guests, and only when it is non-empty.
            if (!isHost && status.isNotEmpty()) Text(status, color = accent, fontSize = 15.sp, modifier = Modifier.padding(top = 12.dp))
            state.error?.let { Text(it, color = muted, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp)) }
            // The error line and the loading spinner are checked separately, so both can show at
            // once.
            if (state.loading) LoadingIndicator(icon = Icons.Filled.Search, label = "Loading the song…")
            Spacer(Modifier.height(20.dp))
            NowPlaying(state, now, host)
            if (host != null) {
                Spacer(Modifier.height(16.dp))
                // This button opens search, and it exists only when this phone holds the host
                // engine.
                BigButton("Add songs", { searching = true })
            }
            Spacer(Modifier.height(24.dp))
            Label("Queue")
            Spacer(Modifier.height(8.dp))
            // The empty-queue hint differs by role, because only the host can add songs.
            if (state.queue.isEmpty()) {
                Text(
                    if (isHost) "Nothing queued yet. Tap Add songs to search YouTube or pick songs on this phone."
                    else "Nothing queued yet. The host adds the songs.",
                    color = muted, fontSize = 14.sp,
                )
            }
        }
        // There is one lazy row per queued track, keyed by its id so each row keeps its state when
        // the queue reorders. Compose needs these keys to be unique within the list.
        items(
            state.queue.size,
            key = ItemsIndexedKey({ _, item -> item.id }, state.queue),
            contentType = ItemsIndexedContentType(state.queue),
        ) { i -> ItemsIndexedItemContent(state.queue, isHost, stateDelegate, i) }
        item {
            Spacer(Modifier.height(24.dp))
            // The count comes from the shared state's listener list, while the host's rows below
            // come from its engine's guests.
            Label("Listeners (${state.listeners.size})")
            Spacer(Modifier.height(8.dp))
            if (host != null) {
                // Each guest is an id and name pair, and "Make host" hands the party to that guest
                // through Party.transferTo.
                host.guests().forEach { (id, name) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(name, Modifier.weight(1f), fontSize = 15.sp)
                        Text(
                            "Make host", color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { Party.transferTo(context, id, name) }
                                .padding(8.dp),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("Guests can join at", color = muted, fontSize = 13.sp)
                // Each of this phone's local addresses gets its own line, for guests to join with.
                Party.localIps().forEach { Text(it, style = tabular, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            } else {
                // Guests see the names only, with no transfer action.
                state.listeners.forEach { Text(it, fontSize = 15.sp, modifier = Modifier.padding(vertical = 4.dp)) }
            }
            Spacer(Modifier.height(24.dp))
            Label("Settings")
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Audio delay", Modifier.weight(1f), fontSize = 15.sp)
                // Each tap moves the delay by 10 ms and passes the new value to Party.setDelay at
                // once; from 120 ms, one tap here gives 110 ms.
                TileButton(AppIcons.Minus, "Less delay", { delayMs -= 10; Party.setDelay(context, delayMs) }, 40.dp)
                Text("$delayMs ms", Modifier.width(72.dp).padding(horizontal = 8.dp), style = tabular, fontSize = 15.sp)
                TileButton(AppIcons.Plus, "More delay", { delayMs += 10; Party.setDelay(context, delayMs) }, 40.dp)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Autoplay related songs", Modifier.weight(1f), fontSize = 15.sp)
                // A host's switch shows the party's own autoplay flag, and a guest's switch shows
                // its saved preference. Either way, a toggle updates the local copy and calls
                // Party.setAutoplay.
                Switch(
                    if (isHost) state.autoplay else savedAutoplay,
                    { savedAutoplay = it; Party.setAutoplay(context, it) },
                )
            }
            // Because both are keyed on now, the clock and sync figures are re-read on every
            // half-second tick.
            val clock = remember(now) { Party.clockErrorMs() }
            val sync = remember(now) { Party.syncErrorMs() }
            // A null clock error drops its part of the line. A clock error of 0.42 and a sync
            // error of 1.5 show "Clock ±0.4 ms · Sync 1.5 ms".
            Text(
                listOfNotNull(clock?.let { "Clock ±%.1f ms".format(it) }, "Sync %.1f ms".format(sync)).joinToString(" · "),
                style = tabular, color = muted, fontSize = 13.sp,
            )
        }
    }
}

/** The current track with its position; the host gets previous / play-pause / next and a seek bar. */
@Composable
private fun NowPlaying(state: com.obvelor.PartyState, now: Long, host: com.obvelor.host.HostEngine?) {
    val cur = state.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(surface2).padding(16.dp)) {
        // With no current track the card shows a single line, and the return ends the Column's
        // content there.
        if (cur == null) {
            Text("Nothing playing", color = muted, fontSize = 16.sp)
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Thumb(cur.thumb, 56.dp, 16f / 9f)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(cur.title, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(cur.artist, color = muted, fontSize = 14.sp, maxLines = 1)
            }
            // The bars stay still while a track loads, even if playing is set.
            EqBars(state.playing && !state.loading, barHeight = 16.dp, barWidth = 3.dp)
        }
        // positionMsAt extrapolates from the state's anchor to now, so the position advances with
        // the ticker without new state from the host.
        val pos = state.positionMsAt(now)
        // While the thumb is dragged it shows the drag; the seek goes out when it is let go.
        var dragMs by remember { mutableFloatStateOf(-1f) }
        // The seek bar needs a known length. Without one, a 12 dp spacer keeps the time row in the
        // same place.
        if (host != null && state.durationMs > 0) {
            // A dragMs of -1 means no drag is in progress. Otherwise the live position is capped
            // at the duration, which keeps it inside valueRange. On release, toLong truncates, so
            // a drag ending at 95,300.6 seeks to 95,300 ms.
            Slider(
                if (dragMs >= 0) dragMs else pos.toFloat().coerceAtMost(state.durationMs.toFloat()),
                { dragMs = it },
                valueRange = 0f..state.durationMs.toFloat(),
                onValueChangeFinished = { host.seekTo(dragMs.toLong()); dragMs = -1f },
            )
        } else {
            Spacer(Modifier.height(12.dp))
        }
        Row {
            // Tabular figures keep each digit the same width, so the text does not shift as pos
            // ticks.
            Text(formatTime(pos), Modifier.weight(1f), style = tabular, color = muted, fontSize = 13.sp)
            Text(formatTime(state.durationMs), style = tabular, color = muted, fontSize = 13.sp)
        }
        if (host != null) {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                TileButton(AppIcons.SkipPrevious, "Previous", { host.prev() }, 52.dp)
                Spacer(Modifier.width(16.dp))
                // The middle button is the largest of the three, and its icon and label follow
                // state.playing; either way the tap calls host.toggle().
                TileButton(if (state.playing) AppIcons.Pause else AppIcons.Play, if (state.playing) "Pause" else "Play", { host.toggle() }, 64.dp)
                Spacer(Modifier.width(16.dp))
                TileButton(AppIcons.SkipNext, "Next", { host.next() }, 52.dp)
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

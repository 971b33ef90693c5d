/*
 * Small Compose pieces that the screens assemble, coloured from the theme's values rather than
 * from MaterialTheme. Callers pass data in and get taps back through lambdas. The only state held
 * here is a fetched thumbnail and the equaliser's animation, and both last only while they are
 * composed. The queue row is the main composite: its leading slot shows either the animated bars
 * or a thumbnail, and formatTime builds its caption. Thumbnails download on the IO dispatcher
 * through the shared YouTube.http client.
 */
package com.obvelor.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvelor.QueueItem
import com.obvelor.host.YouTube
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Small muted caption above a field or a section. */
@Composable
fun Label(text: String, modifier: Modifier = Modifier) {
    // The text is uppercased here, so callers pass it in normal case: "Queue" shows as "QUEUE".
    Text(text.uppercase(), modifier, color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

/** One-line text field on a raised surface, with [placeholder] while empty. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // keyboardType always replaces the type inside keyboardOptions, so options that ask for a
    // number keyboard still give a text keyboard if keyboardType is left at its default. Both
    // indicator colours are transparent, so only the rounded surface2 fill marks out the field.
    TextField(
        value, onValueChange, modifier,
        placeholder = { Text(placeholder, color = muted, maxLines = 1) },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        keyboardOptions = keyboardOptions.copy(keyboardType = keyboardType),
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = surface2, unfocusedContainerColor = surface2,
            focusedTextColor = textHi, unfocusedTextColor = textHi, cursorColor = accent,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/** Full-width button: [accent] when [primary], a raised surface otherwise. */
@Composable
fun BigButton(text: String, onClick: () -> Unit, primary: Boolean = true) {
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded corners.
    Box(
        Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(16.dp))
            .background(if (primary) accent else surface2)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Dark ink on the bright accent fill and light text on the raised surface, so the label
        // stands out in both variants.
        Text(text, color = if (primary) ink else textHi, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/** Square icon button on a raised surface. */
@Composable
fun TileButton(icon: ImageVector, contentDescription: String?, onClick: () -> Unit, size: Dp = 48.dp) {
    // size is applied first, so a caller passing 40.dp gets a 40 by 40 tile with the icon centred
    // in it.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(14.dp)).background(surface2).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, tint = textHi) }
}

/** Four equaliser bars in [accent]; they bounce while [animating] and rest at set heights otherwise. */
@Composable
fun EqBars(animating: Boolean, barHeight: Dp = 16.dp, barWidth: Dp = 3.dp) {
    // Bottom alignment makes the bars grow upward from a shared baseline. The gap between bars is
    // 0.6 of a bar's width, which is 1.8 dp for the default 3 dp.
    Row(Modifier.height(barHeight), horizontalArrangement = Arrangement.spacedBy(barWidth * 0.6f), verticalAlignment = Alignment.Bottom) {
        // Each entry is one bar's resting fraction of barHeight, and the list's size sets the
        // number of bars. While animating, bar i takes bounce(380 + i * 90) instead, which gives
        // half-periods of 380, 470, 560 and 650 ms, so the bars drift out of step.
        listOf(0.55f, 1f, 0.7f, 0.4f).forEachIndexed { i, rest ->
            val level = if (animating) bounce(380 + i * 90) else rest
            // Height is barHeight times the level, so the first default 16 dp bar at rest 0.55 is
            // 8.8 dp tall. A corner radius of half the width rounds the ends.
            Box(Modifier.width(barWidth).height(barHeight * level).clip(RoundedCornerShape(barWidth / 2)).background(accent))
        }
    }
}

/** A level going up and down, once every two [halfMs]. */
@Composable
private fun bounce(halfMs: Int): Float {
    // The level moves from 0.25 to 1 over halfMs and back again under RepeatMode.Reverse, so one
    // full cycle takes 2 × halfMs, which is 760 ms for the first bar. Each call owns its own
    // infinite transition, which runs as long as the caller stays composed.
    val level by rememberInfiniteTransition(label = "eq").animateFloat(
        0.25f, 1f, infiniteRepeatable(tween(halfMs), RepeatMode.Reverse), label = "bar",
    )
    // Reading the delegated value here subscribes the caller, so the bar recomposes on every
    // animation frame.
    return level
}

/** A party found on the network: its name, address and an optional third line. */
@Composable
fun JoinCard(name: String, ip: String, detail: String?, onClick: () -> Unit) {
    // The bottom padding comes before clip, so the 12 dp gap falls outside the card. clickable
    // comes before the inner 16 dp padding, so the whole card, padding included, takes the tap.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(16.dp)).background(surface2)
            .clickable(onClick = onClick).padding(16.dp),
    ) {
        // Long names are cut to one line with an ellipsis, which keeps the address line below in
        // view.
        Text(name, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(ip, style = tabular, color = muted, fontSize = 14.sp)
        // With a null detail the card has only two lines.
        detail?.let { Text(it, color = muted, fontSize = 13.sp) }
    }
}

/** One queued track. Only a host can tap it to play it or remove it. */
@Composable
fun QueueRow(item: QueueItem, isCurrent: Boolean, isPlaying: Boolean, isHost: Boolean, onPlay: () -> Unit, onRemove: () -> Unit) {
    // clickable(enabled = isHost) leaves the row inert for guests but still drawn. The selected
    // semantics let accessibility services announce which track is current.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (isCurrent) accent.copy(alpha = 0.14f) else Color.Transparent)
            .clickable(enabled = isHost, onClick = onPlay).semantics { selected = isCurrent }
            .padding(vertical = 8.dp, horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The current track shows the equaliser in place of its 16:9 thumbnail, and the bars
        // bounce only while isPlaying.
        if (isCurrent) EqBars(isPlaying, barHeight = 14.dp, barWidth = 3.dp) else Thumb(item.thumb, 40.dp, 16f / 9f)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = if (isCurrent) accent else textHi, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Missing parts are dropped from the caption. Artist "Band", 200,000 ms and an
            // autoplay pick give "Band · 3:20 · autoplay", while a zero duration leaves out the
            // time.
            Text(
                listOfNotNull(item.artist, formatTime(item.durationMs).takeIf { item.durationMs > 0 }, "autoplay".takeIf { item.auto })
                    .joinToString(" · "),
                style = tabular, color = muted, fontSize = 13.sp, maxLines = 1,
            )
        }
        // The remove target is its own 40 dp clickable inside the row, so tapping it calls
        // onRemove rather than onPlay.
        if (isHost) {
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onRemove), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Close, "Remove ${item.title}", Modifier.size(18.dp), tint = muted)
            }
        }
    }
}

/** The image at [url], fetched off the main thread with the shared client; a plain box until then. */
@Composable
fun Thumb(url: String?, height: Dp, aspectRatio: Float) {
    // remember(url) drops the old bitmap when the URL changes, so a reused row never shows the
    // previous track's picture while the new one loads.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Because the effect is keyed on url, it is cancelled and relaunched for each new URL. A null
    // URL leaves the placeholder in place.
    LaunchedEffect(url) {
        if (url == null) return@LaunchedEffect
        image = withContext(Dispatchers.IO) {
            try {
                // execute() blocks, which is why this runs on the IO dispatcher. use closes the
                // response once decoding ends, and a missing body or bytes BitmapFactory cannot
                // decode both yield null.
                YouTube.http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    resp.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }?.asImageBitmap()
                }
            } catch (_: Exception) {
                // A network or decode failure also ends at null, which leaves the placeholder box
                // and shows no error.
                null
            }
        }
    }
    // The same modifier sizes both the placeholder and the image, so the layout does not shift
    // when the picture arrives.
    val shape = Modifier.height(height).aspectRatio(aspectRatio).clip(RoundedCornerShape(8.dp)).background(surface2)
    // ContentScale.Crop fills the box and trims whatever does not fit the aspect ratio.
    image?.let { Image(it, null, shape, contentScale = ContentScale.Crop) } ?: Box(shape)
}

/** A spinner with an icon and a label, while something loads. */
@Composable
fun LoadingIndicator(icon: ImageVector, label: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The Box's centre alignment stacks the small icon in the middle of the 40 dp ring.
        Box(contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(40.dp), accent, 3.dp)
            Icon(icon, null, Modifier.size(18.dp), tint = muted)
        }
        Spacer(Modifier.height(12.dp))
        Text(label, color = muted, fontSize = 14.sp)
    }
}

/** "3:45" from milliseconds, or "1:02:03" from an hour on. */
fun formatTime(ms: Long): String {
    // Negative input counts as zero, and milliseconds are cut down to whole seconds, so 59,999 ms
    // shows as "0:59".
    val s = maxOf(0L, ms) / 1000
    // Minutes are not padded below an hour, so 225,000 ms gives "3:45". From 3,600 s on, hours
    // appear: 3,725,000 ms gives s = 3725 and "1:02:05".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

package com.obvelor.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/** The page behind everything, and the dark ink on [accent] fills. */
val ink = Color(0xFF0F1115)
/** Raised surfaces: fields, tiles, cards. */
val surface2 = Color(0xFF1D2129)
/** Dividers and outlines. */
val line = Color(0xFF2C313B)
/** Main text and icons. */
val textHi = Color(0xFFF2F4F7)
/** Secondary text and icons. */
val muted = Color(0xFF98A0AE)
/** Calls to action, the playing track, the selection. */
val accent = Color(0xFFB6F25A)

/** The wordmark's and headings' family. */
val display: FontFamily = FontFamily.SansSerif
/** Figures of equal width, so times don't jiggle as they count. */
val tabular = TextStyle(fontFeatureSettings = "tnum")

/** Dark Material colours on an [ink] page with [textHi] text, inside the system bars. */
@Composable
fun ObvelorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent, onPrimary = ink, background = ink, onBackground = textHi,
            surface = ink, onSurface = textHi, surfaceVariant = surface2, onSurfaceVariant = muted,
            outline = line,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = ink, contentColor = textHi) {
            Box(Modifier.systemBarsPadding()) { content() }
        }
    }
}

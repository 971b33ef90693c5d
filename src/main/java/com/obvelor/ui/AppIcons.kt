/*
 * Builds each vector icon once, when AppIcons is first used, and keeps it as a property. The
 * private helper parses SVG path data with addPathNodes into one black-filled path on a 24dp
 * canvas whose viewport is 24x24 units. Path coordinates are in those viewport units.
 */
package com.obvelor.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** The small set of vector icons used by the UI. */
object AppIcons {
    /**
     * The coordinates here stay inside the 0..24 viewport set by the helper, so the whole shape is
     * visible at 24dp.
     */
    val Play: ImageVector = icon(
        "Play",
        "M8,5.14v13.72a1,1 0 0,0 1.52,0.85l10.29,-6.86a1,1 0 0,0 0,-1.7L9.52,4.29A1,1 0 0,0 8,5.14z",
    )
    /**
     * There are two subpaths, each starting with M and closed with z, one per bar, so both bars
     * share the single fill.
     */
    val Pause: ImageVector = icon(
        "Pause",
        "M7,5h3a1,1 0 0,1 1,1v12a1,1 0 0,1 -1,1H7a1,1 0 0,1 -1,-1V6a1,1 0 0,1 1,-1zM14,5h3a1,1 0 0,1 1,1v12a1,1 0 0,1 -1,1h-3a1,1 0 0,1 -1,-1V6a1,1 0 0,1 1,-1z",
    )
    /**
     * A triangle subpath and a bar subpath are combined in one path string.
     */
    val SkipNext: ImageVector = icon(
        "SkipNext",
        "M5,6.4v11.2a1,1 0 0,0 1.55,0.83L14.6,13a1.2,1.2 0 0,0 0,-2L6.55,5.57A1,1 0 0,0 5,6.4zM17,5h1.5a0.5,0.5 0 0,1 0.5,0.5v13a0.5,0.5 0 0,1 -0.5,0.5H17a0.5,0.5 0 0,1 -0.5,-0.5v-13A0.5,0.5 0 0,1 17,5z",
    )
    /**
     * This is SkipNext mirrored horizontally: each x becomes 24 minus x, so 5 maps to 19 and 17
     * maps to 7.
     */
    val SkipPrevious: ImageVector = icon(
        "SkipPrevious",
        "M19,6.4v11.2a1,1 0 0,1 -1.55,0.83L9.4,13a1.2,1.2 0 0,1 0,-2l8.05,-5.43A1,1 0 0,1 19,6.4zM7,5H5.5A0.5,0.5 0 0,0 5,5.5v13a0.5,0.5 0 0,0 0.5,0.5H7a0.5,0.5 0 0,0 0.5,-0.5v-13A0.5,0.5 0 0,0 7,5z",
    )
    val Folder: ImageVector = icon(
        "Folder",
        "M10,4H4c-1.1,0 -2,0.9 -2,2v12c0,1.1 0.9,2 2,2h16c1.1,0 2,-0.9 2,-2V8c0,-1.1 -0.9,-2 -2,-2h-8l-2,-2z",
    )
    /**
     * This is a single rectangle from x 5 to 19 and y 11 to 13.
     */
    val Minus: ImageVector = icon("Minus", "M5,11h14v2H5z")
    val Plus: ImageVector = icon("Plus", "M11,5h2v6h6v2h-6v6h-2v-6H5v-2h6z")
    val Check: ImageVector = icon("Check", "M9,16.2L4.8,12l-1.4,1.4L9,19 21,7l-1.4,-1.4L9,16.2z")

    /** Builds a 24dp icon filled black from SVG path data. */
    private fun icon(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(pathData = addPathNodes(path), fill = SolidColor(Color.Black)).build()
}

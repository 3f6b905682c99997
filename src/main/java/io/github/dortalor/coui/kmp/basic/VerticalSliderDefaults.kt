package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.dp

/**
 * Enlarge scales are unitless factors, unlike the dp sizes; progress grows less than the track (4
 * vs 6) on press.
 */
object VerticalSliderDefaults {
    /** Track thickness of the vertical slider. */
    val TrackWidth = 4.dp

    /** How much the track grows on press. */
    val TrackEnlargeScale = 6f

    /** How much the progress grows on press (less than the track). */
    val ProgressEnlargeScale = 4f

    /** Vertical padding when idle. */
    val PaddingVertical = 10.dp

    /** The thinner vertical padding used while pressed. */
    val PressedPaddingVertical = 4.dp

    /** Minimum width of the slider. */
    val MinWidth = 36.dp

    /** Gap before the suffix text. */
    val TextMarginTop = 6.dp
}

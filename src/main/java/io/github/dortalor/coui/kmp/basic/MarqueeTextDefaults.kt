package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.dp

/**
 * All distances are in dp, so they scale with screen density.
 */
object MarqueeTextDefaults {
    val Velocity = 25.dp
    val InitialDelayMillis = 1000
    val Spacing = 80.dp
    val StartOffset = 10.dp
    val FadingEdgeLength = 26.dp
}

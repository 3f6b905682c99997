/*
 * Default marquee text values, in dp except the millisecond delay.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.dp

object MarqueeTextDefaults {
    val velocity = 25.dp
    val initialDelayMillis = 1000
    val spacing = 80.dp
    val startOffset = 10.dp
    val fadingEdgeLength = 26.dp
}

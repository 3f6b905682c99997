/*
 * Fixed default sizes and timings for scroll bars, plus a builder that wraps two colors into
 * ScrollBarColors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ScrollBarDefaults {
    val thumbWidth = 3.dp
    val endPadding = 5.5.dp
    val thumbMinLength = 48.dp
    val thumbMarginStart = 8.dp
    val thumbMarginEnd = 16.dp
    /**
     * Dp.Unspecified leaves the corner radius unset rather than zero.
     */
    val cornerRadius = Dp.Unspecified
    /**
     * Timings are plain Int milliseconds.
     */
    val fadeDelayMillis = 2000
    val initialFadeDelayMillis = 1200
    val fadeDurationMillis = 250
    val touchTargetWidth = 14.dp
    val dragThumbWidth = 6.dp
    val dragEndPadding = 4.dp

    fun scrollBarColors(
        thumbColor: Color = Color.Unspecified,
        trackColor: Color = Color.Unspecified
    ): ScrollBarColors {
        // Any color the caller omits stays Color.Unspecified.
        return ScrollBarColors(thumbColor, trackColor)
    }
}

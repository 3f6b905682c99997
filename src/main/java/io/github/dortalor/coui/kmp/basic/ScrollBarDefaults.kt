package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ScrollBarDefaults {
    val ThumbWidth = 3.dp
    val EndPadding = 5.5.dp
    val ThumbMinLength = 48.dp
    val ThumbMarginStart = 8.dp
    val ThumbMarginEnd = 16.dp
    val CornerRadius = Dp.Unspecified
    /**
     * The initial fade delay (1200 ms) is shorter than later delays (2000 ms).
     */
    val FadeDelayMillis = 2000
    val InitialFadeDelayMillis = 1200
    val FadeDurationMillis = 250
    val TouchTargetWidth = 14.dp
    val DragThumbWidth = 6.dp
    val DragEndPadding = 4.dp

    /**
     * Omitted colors stay Color.Unspecified; no theme color is applied here.
     */
    fun scrollBarColors(
        thumbColor: Color = Color.Unspecified,
        trackColor: Color = Color.Unspecified
    ): ScrollBarColors {
        return ScrollBarColors(thumbColor, trackColor)
    }
}

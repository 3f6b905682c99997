/*
 * Supplies the fixed sizes and default theme colors for a switch whose thumb slides along a track.
 * The thumb's start and end positions and its travel distance all come from the track width, the
 * thumb size and one private margin. `switchColors` takes each color from the theme, where dynamic
 * color changes only the two enabled thumb defaults, and keeps one `SwitchColors` per set of
 * colors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalColors

object SwitchDefaults {
    val TrackWidth = 44.dp
    val TrackHeight = 24.dp
    val ThumbSize = 18.dp

    private val ThumbMargin = 3.dp
    val ThumbStartOffset: Dp = ThumbMargin
    /**
     * The same margin is kept on the far side: (44 - 18) - 3 = 23dp from the track's start.
     */
    val ThumbEndOffset: Dp = (TrackWidth - ThumbSize) - ThumbMargin
    /**
     * Travel is 23 - 3 = 20dp, the distance the thumb moves between unchecked and checked.
     */
    val Travel: Dp = ThumbEndOffset - ThumbStartOffset

    val ThumbShadow = Shadow(
        radius = 2.29.dp,
        color = Color(0x19000000),
        offset = DpOffset(0.dp, 1.14.dp)
    )

    /**
     * Default values read the theme, so this must be called during composition. `remember` is
     * keyed on all eight colors, so the same `SwitchColors` comes back until one of them changes.
     */
    @Composable
    fun switchColors(
        checkedThumbColor: Color =
            if (COUITheme.isDynamicColor) LocalColors.current.onPrimary
            else COUITheme.colorScheme.onPrimary,
        uncheckedThumbColor: Color =
            if (COUITheme.isDynamicColor) LocalColors.current.onPrimary
            else COUITheme.colorScheme.labelOnColor,
        disabledCheckedThumbColor: Color = COUITheme.colorScheme.disabledSliderThumb,
        disabledUncheckedThumbColor: Color = COUITheme.colorScheme.disabledSliderThumb,
        checkedTrackColor: Color = COUITheme.colorScheme.primary,
        uncheckedTrackColor: Color = COUITheme.colorScheme.dragHandle,
        disabledCheckedTrackColor: Color = COUITheme.colorScheme.disable,
        disabledUncheckedTrackColor: Color = COUITheme.colorScheme.secondaryContainer,
    ): SwitchColors = remember(
        checkedThumbColor,
        uncheckedThumbColor,
        disabledCheckedThumbColor,
        disabledUncheckedThumbColor,
        checkedTrackColor,
        uncheckedTrackColor,
        disabledCheckedTrackColor,
        disabledUncheckedTrackColor
    ) {
        SwitchColors(
            checkedThumbColor = checkedThumbColor,
            uncheckedThumbColor = uncheckedThumbColor,
            disabledCheckedThumbColor = disabledCheckedThumbColor,
            disabledUncheckedThumbColor = disabledUncheckedThumbColor,
            checkedTrackColor = checkedTrackColor,
            uncheckedTrackColor = uncheckedTrackColor,
            disabledCheckedTrackColor = disabledCheckedTrackColor,
            disabledUncheckedTrackColor = disabledUncheckedTrackColor
        )
    }
}

package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * All colors are private, so callers always read them through these functions; as a data class,
 * two instances with equal colors compare equal.
 */
data class TabRowColors(
    private val backgroundColor: Color,
    private val contentColor: Color,
    private val selectedBackgroundColor: Color,
    private val selectedContentColor: Color,
    private val disabledContentColor: Color = Color.Unspecified,
    private val disabledSelectedBackgroundColor: Color = Color.Unspecified
) {
    /**
     * Only selection picks the color here; disabled colors come from the separate functions below.
     */
    internal fun backgroundColor(selected: Boolean): Color =
        if (selected) selectedBackgroundColor else backgroundColor

    internal fun contentColor(selected: Boolean): Color =
        if (selected) selectedContentColor else contentColor

    // Falls back to the regular content color when no disabled color is given.
    internal fun disabledContentColor(): Color =
        disabledContentColor.takeUnless { it == Color.Unspecified } ?: contentColor

    // Falls back to the selected background color when no disabled indicator color is given.
    internal fun disabledIndicatorColor(): Color =
        disabledSelectedBackgroundColor.takeUnless { it == Color.Unspecified } ?: selectedBackgroundColor
}

package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * Represents the colors used by a progress indicator in different states.
 *
 * @property foregroundColor The color of the progress indicator.
 * @property disabledForegroundColor The color of the progress indicator when disabled.
 * @property backgroundColor The background color of the progress indicator.
 * @property disabledBackgroundColor The background color of the progress indicator when disabled.
 * @property errorColor The color of the error state.
 * @property pauseIconColor The color of the pause icon.
 * @property shadowColor The color of the shadow.
 */
data class ProgressIndicatorColors(
    private val foregroundColor: Color,
    private val disabledForegroundColor: Color,
    private val backgroundColor: Color,
    private val disabledBackgroundColor: Color = backgroundColor,
    private val errorColor: Color = foregroundColor,
    private val pauseIconColor: Color = foregroundColor,
    private val shadowColor: Color = Color.Transparent,
) {
    /**
     * Same color whether enabled or not; when not given, it equals the enabled foreground, not the
     * disabled one.
     */
    internal fun errorColor(): Color = errorColor

    internal fun pauseIconColor(): Color = pauseIconColor

    internal fun shadowColor(): Color = shadowColor

    /**
     * Both foreground colors have no default, so every caller must supply the disabled one.
     */
    internal fun foregroundColor(enabled: Boolean): Color = if (enabled) foregroundColor else disabledForegroundColor

    /**
     * Defaults to enabled; the disabled background equals the enabled one unless given separately.
     */
    internal fun backgroundColor(enabled: Boolean = true): Color = if (enabled) backgroundColor else disabledBackgroundColor
}

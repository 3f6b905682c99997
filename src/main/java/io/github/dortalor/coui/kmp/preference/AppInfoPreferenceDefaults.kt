package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Sizes for the app-info header, top to bottom: icon, name, version, then the copy popup.
 */
object AppInfoPreferenceDefaults {

    /** Size of the square app icon. */
    val IconSize: Dp = 60.dp

    /** Corner radius of the rounded square app icon. */
    val IconCornerRadius: Dp = 16.dp

    /** Top margin before the app icon. */
    val IconTopMargin: Dp = 42.dp

    /** Top margin between the app icon and the app name. */
    val NameTopMargin: Dp = 8.dp

    /** Top margin between the app name and the version line. */
    val VersionTopMargin: Dp = 4.dp

    /** Bottom margin after the version line. */
    val BottomMargin: Dp = 8.dp

    /** Minimum width of the copy popup. */
    val CopyPopupMinWidth: Dp = 76.dp

    /** Minimum height of the copy popup. */
    val CopyPopupMinHeight: Dp = 48.dp

    /** Horizontal padding inside the copy popup. */
    val CopyPopupHorizontalPadding: Dp = 24.dp

    /** Bottom margin of the copy popup. */
    val CopyPopupMarginBottom: Dp = 16.dp

    /** Corner radius of the copy popup. */
    val CopyPopupCornerRadius: Dp = 12.dp

    /** Shadow elevation of the copy popup. */
    val CopyPopupShadowElevation: Dp = 8.dp

    /**
     * Default colors for the app-info header, resolved from the theme's label and
     * background tokens. All are overridable.
     */
    @Composable
    fun appInfoPreferenceColors(
        nameColor: Color = COUITheme.colorScheme.labelPrimary,
        versionColor: Color = COUITheme.colorScheme.labelSecondary,
        copyPopupColor: Color = COUITheme.colorScheme.backgroundTop,
        copyPopupContentColor: Color = COUITheme.colorScheme.labelPrimary,
    ): AppInfoPreferenceColors = remember(
        nameColor,
        versionColor,
        copyPopupColor,
        copyPopupContentColor,
    ) {
        // Rebuilt only when one of the four colors changes; otherwise every recomposition gets the
        // same instance back.
        AppInfoPreferenceColors(
            nameColor = nameColor,
            versionColor = versionColor,
            copyPopupColor = copyPopupColor,
            copyPopupContentColor = copyPopupContentColor,
        )
    }
}

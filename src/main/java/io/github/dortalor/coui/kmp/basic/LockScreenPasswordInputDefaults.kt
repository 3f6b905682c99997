/*
 * Holds the size, padding and count constants plus the color factory for the lock screen password
 * input. colors reads the current COUI color scheme and caches one LockScreenPasswordInputColors
 * per mode and relevant scheme colors, so callers get the same instance across recompositions
 * until one of those keys changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme

@OptIn(ExperimentalCOUIApi::class)
object LockScreenPasswordInputDefaults {
    val height = 48.dp
    val buttonMargin = 12.dp
    val fieldWidth = 268.dp
    val fieldPadding = 16.dp
    val fieldPaddingVertical = 10.5.dp
    val iconSize = 24.dp
    val errorFontSize = 10.sp
    val errorPaddingTop = 8.dp
    val errorPaddingHorizontal = 32.dp
    /**
     * Count bounds of 6 and 16, only declared here for callers to read.
     */
    val minCount = 6
    val maxCount = 16

    val desktopFallbackColor = Color(0x33FFFFFF)

    @Composable
    fun colors(
        mode: LockScreenPasswordInputMode = LockScreenPasswordInputMode.Setting,
    ): LockScreenPasswordInputColors {
        val colorScheme = COUITheme.colorScheme
        // Keys are the mode and the scheme colors either branch reads, so a change in any of them
        // rebuilds the colors, while changes elsewhere in the scheme keep the cached instance.
        return remember(
            mode,
            colorScheme.cardBackground,
            colorScheme.labelPrimary,
            colorScheme.labelTertiary,
            colorScheme.labelSecondary,
            colorScheme.error,
        ) {
            // Desktop mode uses a transparent field and button with white text, active icon and
            // eye, and keeps only the error color from the theme.
            if (mode == LockScreenPasswordInputMode.Desktop) {
                LockScreenPasswordInputColors(
                    fieldColor = Color.Transparent,
                    buttonColor = Color.Transparent,
                    textColor = Color.White,
                    hintColor = DesktopTertiary,
                    iconColor = DesktopTertiary,
                    activeIconColor = Color.White,
                    eyeColor = Color.White,
                    errorColor = colorScheme.error,
                )
            } else {
                // Any other mode, including the default Setting, takes field and button from the
                // card background and text tones from the label colors.
                LockScreenPasswordInputColors(
                    fieldColor = colorScheme.cardBackground,
                    buttonColor = colorScheme.cardBackground,
                    textColor = colorScheme.labelPrimary,
                    hintColor = colorScheme.labelSecondary,
                    iconColor = colorScheme.labelTertiary,
                    activeIconColor = colorScheme.labelPrimary,
                    eyeColor = colorScheme.labelSecondary,
                    errorColor = colorScheme.error,
                )
            }
        }
    }
}

/*
 * Resolves default end-action colors from the theme: tertiary label for the normal color,
 * quaternary label for the disabled one.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.github.dortalor.coui.kmp.theme.COUITheme

object ArrowPreferenceDefaults {

    /**
     * Resolve the default [EndActionColors] from the
     * theme.
     */
    @Composable
    fun endActionColors(): EndActionColors {
        val color = COUITheme.colorScheme.labelTertiary
        val disabledColor = COUITheme.colorScheme.labelQuaternary
        // Keyed on both colors, so the same instance is reused until either theme color changes.
        return remember(color, disabledColor) {
            EndActionColors(color = color, disabledColor = disabledColor)
        }
    }
}

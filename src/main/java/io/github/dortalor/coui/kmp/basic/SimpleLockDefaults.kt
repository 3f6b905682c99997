package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Default factory functions and layout constants for [COUISimpleLock].
 *
 * Color defaults are **context-aware**: they are evaluated at the **current call site**
 * from the theme rather than statically at class-init time.
 *
 * - [colors] — black/white palette that inverts automatically for dark mode, overridable.
 * - [transparentColors] — white/translucent palette that does not depend on the theme.
 *
 * Layout constants ([dotSize], [dotSpacing], [glowOffset]) are theme-independent.
 */
object SimpleLockDefaults {
    // ─────────────────────────────────────────────────────────────────────────
    // Palette factories
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Standard palette: black-when-light / white-when-dark, inverting automatically with theme.
     */
    @Composable
    fun colors(
        filledColor: Color = if (isDark()) Color(0xE6FFFFFF) else Color.Black,
        outlinedColor: Color = Color(if (isDark()) 0x66FFFFFF else 0x19000000),
    ): SimpleLockColors = remember(filledColor, outlinedColor) {
        // Keyed on both colors, so the same instance is reused across recompositions until the
        // theme or an override changes a color.
        SimpleLockColors(filledColor = filledColor, outlinedColor = outlinedColor)
    }

    /**
     * Transparent-friendly palette: always white-ish regardless of theme.
     */
    @Composable
    fun transparentColors(
        filledColor: Color = Color.White,
        outlinedColor: Color = Color(0x26FFFFFF),
    ): SimpleLockColors = remember(filledColor, outlinedColor) {
        // Never reads the theme, so switching dark mode leaves this palette unchanged.
        SimpleLockColors(filledColor = filledColor, outlinedColor = outlinedColor)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Layout constants
    // ─────────────────────────────────────────────────────────────────────────

    /** Default diameter of each dot. */
    val dotSize: Dp = 10.dp

    /** Default horizontal spacing between dots. */
    val dotSpacing: Dp = 10.dp

    /**
     * How far the glow rings expand beyond the dot boundary on each side.
     */
    val glowOffset: Dp = 25.dp

    /**
     * Reads COUITheme at the call site, so the color defaults can only be evaluated inside
     * composition.
     */
    @Composable
    private fun isDark(): Boolean = COUITheme.colorScheme.isDark()
}

package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

object FloatingActionButtonDefaults {
    /** Minimum FAB size. */
    val minWidth = 56.dp
    val minHeight = 56.dp
    /** Expanded state rotation in degrees. */
    val expandedRotation = 45f
    /** Shadow elevation for all FABs. */
    val shadowElevation = 60.dp

    /** Shadow alpha. */
    val shadowAlpha = 0.3372549f

    /** Light source Y position for shadow radiation. */
    val shadowLightY = (-800).dp

    /** Light source Z position for shadow radiation. */
    val shadowLightZ = 10000.dp

    /** Shadow light radius. */
    val ShadowLightRadius = 2000.dp

    /**
     * Computes the penumbra for a shadow at the given z (elevation):
     * penumbra = lightRadius * z / (lightZ - z)
     */
    fun shadowPenumbra(elevation: Dp): Dp {
        // Gives zero at non-positive elevation or at or above the light's height, where the
        // formula would divide by zero or go negative.
        return if (elevation > 0.dp && shadowLightZ > elevation) {
            // At 60dp this is 9940dp, so the penumbra is 2000 * 60 / 9940 ≈ 12.07dp.
            val denominator = shadowLightZ - elevation
            // Dp divided by Dp yields a plain Float ratio.
            val ratio = elevation / denominator
            ShadowLightRadius * ratio
        } else {
            0.dp
        }
    }
    /** Base colours the disabled fill is composited over. */
    private val DisabledBaseLight = Color(0xFFFFFFFF)
    private val DisabledBaseDark = Color(0xFF4D4D4D)

    @Composable
    @ReadOnlyComposable
    fun disabledContainerColor(): Color {
        val colors = COUITheme.colorScheme
        val base =
            if (colors.isDark) DisabledBaseDark else DisabledBaseLight
        // Over an opaque base the composite is always opaque, whatever alpha the disable colour
        // has.
        return colors.disable.compositeOver(base)
    }

    /** Container colour for secondary buttons. */
    @Composable
    @ReadOnlyComposable
    fun secondaryContainerColor(): Color = COUITheme.colorScheme.neutralButton

    /** Container colour for disabled secondary buttons. */
    @Composable
    @ReadOnlyComposable
    fun secondaryDisabledContainerColor(): Color = COUITheme.colorScheme.pressBackground

    /** Container colour for transparent buttons. */
    @Composable
    @ReadOnlyComposable
    fun translateContainerColor(): Color = COUITheme.colorScheme.transparentButton

    /** Auto-show delay in milliseconds. */
    val autoShowDelayMillis: Long = 5000L
    /** Tiny FAB: 48dp. */
    val TinySize = 48.dp
}

/*
 * Gathers the floating navigation bar's fixed sizes, spacings and scale factors. It also picks one
 * of two preset blurred backdrop specs by dark mode and builds item colors from the current theme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

object FloatingNavigationBarDefaults {
    val cornerRadius = COUIRoundCorner.full
    val horizontalOutSidePadding = 16.dp
    val verticalOutSidePadding = 16.dp
    val shadowElevation = 24.dp
    val height = 56.dp
    val horizontalPadding = 12.dp
    val itemSpacing = 8.dp
    val itemMaxWidth = 70.dp
    val itemHeight = 48.dp
    val itemMaskHorizontalOutset = 8.dp
    val iconSize = 24.dp
    val iconTopPadding = 4.dp
    val labelTopSpacing = 2.dp
    val labelTextSize = 10.dp
    val largeIconSize = 40.dp
    val largeIconOverflow = 14.dp
    val badgeTopOverflow = 4.dp
    val badgeEndOverflowOneDigit = 6.dp
    val badgeEndOverflowTwoDigits = 9.dp
    val badgeEndOverflowThreeDigits = 10.dp
    val expansionSlotSize = 56.dp
    val expansionSpacing = 12.dp
    /**
     * Scale factors are plain multipliers, for example 0.5f is half size.
     */
    val expansionHiddenScale = 0.5f

    val compactWidthBreakpoint = 600.dp
    val hiddenScale = 0.8f
    /**
     * Given in raw pixels, unlike the dp values above, so it is not scaled by screen density.
     */
    val hiddenBlurRadiusPx = 30f

    /**
     * Both presets blur by 25 px and stack two tinted layers. They differ in the first layer's
     * alpha and blend mode and in the second layer's tint.
     */
    private val BackdropLight = MaterialBackdropSpec(
        blurRadiusPx = 25f,
        layer1 = Color(0xB3666666),
        mode1 = BlendMode.ColorDodge,
        layer2 = Color(0x99F5F5F5),
        mode2 = BlendMode.Luminosity
    )

    private val BackdropDark = MaterialBackdropSpec(
        blurRadiusPx = 25f,
        layer1 = Color(0x80666666),
        mode1 = BlendMode.Overlay,
        layer2 = Color(0xB3262626),
        mode2 = BlendMode.Luminosity
    )

    @Composable
    fun color(): Color = COUITheme.colorScheme.bar

    /**
     * 0xB8 is 184, so the alpha is 184 / 255 ≈ 0.72; unselected labels use labelPrimary at that
     * opacity.
     */
    private const val LABEL_PRIMARY_VARIANT_ALPHA = 0xB8 / 255f

    /**
     * Returns a shared preset instance rather than building a new spec on each call.
     */
    fun backdropSpec(isDark: Boolean): MaterialBackdropSpec = if (isDark) {
        BackdropDark
    } else {
        BackdropLight
    }

    /**
     * Caching on the three colors keeps the same FloatingNavigationBarColors instance across
     * recompositions until one of them changes.
     */
    @Composable
    fun itemColors(
        selectedColor: Color = COUITheme.colorScheme.labelPrimary,
        unselectedColor: Color = COUITheme.colorScheme.labelPrimary.copy(alpha = LABEL_PRIMARY_VARIANT_ALPHA),
        disabledColor: Color = COUITheme.colorScheme.disabledNeutral
    ): FloatingNavigationBarColors = remember(selectedColor, unselectedColor, disabledColor) {
        FloatingNavigationBarColors(
            selectedColor = selectedColor,
            unselectedColor = unselectedColor,
            disabledColor = disabledColor
        )
    }
}

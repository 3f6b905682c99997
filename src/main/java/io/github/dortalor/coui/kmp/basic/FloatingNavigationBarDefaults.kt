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
    val CornerRadius = COUIRoundCorner.full
    val HorizontalOutSidePadding = 16.dp
    val VerticalOutSidePadding = 16.dp
    val ShadowElevation = 24.dp
    val Height = 56.dp
    val HorizontalPadding = 12.dp
    val ItemSpacing = 8.dp
    val ItemMaxWidth = 70.dp
    val ItemHeight = 48.dp
    val ItemMaskHorizontalOutset = 8.dp
    val IconSize = 24.dp
    val IconTopPadding = 4.dp
    val LabelTopSpacing = 2.dp
    val LabelTextSize = 10.dp
    val LargeIconSize = 40.dp
    val LargeIconOverflow = 14.dp
    val BadgeTopOverflow = 4.dp
    /**
     * End overflow grows with the badge's digit count: 6, 9 and 10 dp for one, two and three
     * digits.
     */
    val BadgeEndOverflowOneDigit = 6.dp
    val BadgeEndOverflowTwoDigits = 9.dp
    val BadgeEndOverflowThreeDigits = 10.dp
    val ExpansionSlotSize = 56.dp
    val ExpansionSpacing = 12.dp
    val ExpansionHiddenScale = 0.5f

    val CompactWidthBreakpoint = 600.dp
    val HiddenScale = 0.8f
    /**
     * Given in pixels, unlike the dp sizes above.
     */
    val HiddenBlurRadiusPx = 30f

    private val BackdropLight = MaterialBackdropSpec(
        blurRadius = 25f,
        primaryTint = Color(0xB3666666),
        primaryTintBlendMode = BlendMode.ColorDodge,
        secondaryTint = Color(0x99F5F5F5),
        secondaryTintBlendMode = BlendMode.Luminosity
    )

    private val BackdropDark = MaterialBackdropSpec(
        blurRadius = 25f,
        primaryTint = Color(0x80666666),
        primaryTintBlendMode = BlendMode.Overlay,
        secondaryTint = Color(0xB3262626),
        secondaryTintBlendMode = BlendMode.Luminosity
    )

    @Composable
    fun color(): Color = COUITheme.colorScheme.bar

    /**
     * 0xB8 / 255 is about 0.72, the alpha applied to labelPrimary for the default unselected
     * color.
     */
    private const val LABEL_PRIMARY_VARIANT_ALPHA = 0xB8 / 255f

    /**
     * Both specs blur by 25; dark mode uses Overlay for the primary tint and a darker secondary
     * tint.
     */
    fun backdropSpec(isDark: Boolean): MaterialBackdropSpec = if (isDark) {
        BackdropDark
    } else {
        BackdropLight
    }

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

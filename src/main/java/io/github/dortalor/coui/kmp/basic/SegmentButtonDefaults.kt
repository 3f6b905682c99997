/*
 * Holds the default sizes, colors, text style and backdrop blur settings for segmented buttons.
 * Theme-dependent defaults are chosen by reading whether COUITheme's color scheme is dark.
 * segmentButtonColors turns the chosen colors into a remembered SegmentButtonColors, and
 * backdropSpec picks one of two fixed backdrop specs from a dark flag supplied by the caller.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 分段按钮默认值和配置.
 */
internal object SegmentButtonDefaults {
    // 尺寸
    val height = 40.dp
    val heightSmall = 32.dp
    val minHeight = 28.dp
    val padding = 4.dp
    val paddingSmall = 2.dp
    val segmentPaddingHorizontal = 12.dp
    val segmentMinWidth = 52.dp

    // 背景色
    private val BackgroundLight = Color(0x0F000000)
    private val BackgroundDark = Color(0x1FFFFFFF)

    // 指示器色
    private val IndicatorLight = Color(0xB2FFFFFF)
    private val IndicatorDark = Color(0x33FFFFFF)

    // 阴影色
    private val ShadowLight = Color(0x0D000000)
    private val ShadowDark = Color(0x14000000)
    /**
     * The same end color is used in both schemes; only the start shadow color changes with the
     * theme.
     */
    private val ShadowEnd = Color(0x03000000)

    // Backdrop 效果
    private val BackdropLight =
        MaterialBackdropSpec(
            blurRadiusPx = 25f,
            layer1 = Color(0x7F333333),
            mode1 = BlendMode.ColorDodge,
            layer2 = Color(0x99EFEFEF),
            mode2 = BlendMode.Luminosity,
        )
    /**
     * Uses the same blur radius as the light spec. It differs only in its layer colors and in
     * using Overlay instead of ColorDodge for the first layer.
     */
    private val BackdropDark =
        MaterialBackdropSpec(
            blurRadiusPx = 25f,
            layer1 = Color(0x7F7F7F7F),
            mode1 = BlendMode.Overlay,
            layer2 = Color(0x99262626),
            mode2 = BlendMode.Luminosity,
        )

    @Composable
    fun textStyle() = COUITheme.textStyles.buttonM

    @Composable
    private fun isDarkScheme(): Boolean {
        return COUITheme.colorScheme.isDark()
    }

    /**
     * Each default reads the theme on its own. remember keyed on all six colors returns the same
     * instance until any of them changes. Both text colors default to labelPrimary, so selected
     * and unselected text look alike unless a caller overrides one.
     */
    @Composable
    fun segmentButtonColors(
        backgroundColor: Color = if (isDarkScheme()) BackgroundDark else BackgroundLight,
        indicatorColor: Color = if (isDarkScheme()) IndicatorDark else IndicatorLight,
        selectedTextColor: Color = COUITheme.colorScheme.labelPrimary,
        unselectedTextColor: Color = COUITheme.colorScheme.labelPrimary,
        indicatorShadowColor: Color = if (isDarkScheme()) ShadowDark else ShadowLight,
        indicatorShadowEndColor: Color = ShadowEnd,
    ) =
        remember(
            backgroundColor,
            indicatorColor,
            selectedTextColor,
            unselectedTextColor,
            indicatorShadowColor,
            indicatorShadowEndColor
        ) {
            SegmentButtonColors(
                backgroundColor = backgroundColor,
                indicatorColor = indicatorColor,
                selectedTextColor = selectedTextColor,
                unselectedTextColor = unselectedTextColor,
                indicatorShadowColor = indicatorShadowColor,
                indicatorShadowEndColor = indicatorShadowEndColor,
            )
        }

    /**
     * The dark flag is passed in rather than read from the theme, so this can be called outside
     * composition. It returns one of two shared instances.
     */
    fun backdropSpec(isDark: Boolean): MaterialBackdropSpec =
        if (isDark) BackdropDark else BackdropLight
}

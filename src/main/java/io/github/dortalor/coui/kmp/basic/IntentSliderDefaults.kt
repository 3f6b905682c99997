/*
 * Provides the IntentSlider's default padding, minimum height, highlight color and backdrop
 * material parameters. It also has two composable factories that build IntentSliderColors. One
 * factory takes its color defaults from the COUITheme color scheme. The other uses fixed
 * translucent whites, so only the thumb shadow follows the theme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUITheme

object IntentSliderDefaults {
    /** 默认两侧内边距为 14.dp。 */
    val horizontalPadding: Dp = 14.dp

    /** 默认滑块容器高度为 24.dp。 */
    val minHeight: Dp = 24.dp

    /** 默认锥形高光颜色。 */
    val conicLightColor = Color(0xFFF87796)

    /** 滑块背景使用的 backdrop 材质参数。 */
    val backdropSpec: MaterialBackdropSpec = MaterialBackdropSpec(
        30f,
        Color(0x66333333),
        BlendMode.Lighten,
        Color(0x4DFFFFFF),
        BlendMode.Softlight,
    )

    /**
     * Theme-backed defaults; thumbColor copies labelPrimary with alpha forced to 1, so the thumb
     * stays opaque even if the theme's label color is translucent.
     */
    @Composable
    fun intentSliderColors(
        backgroundColor: Color = COUITheme.colorScheme.quarternaryNeutral,
        progressColor: Color = COUITheme.colorScheme.labelPrimary,
        secondaryProgressColor: Color = COUITheme.colorScheme.quarternaryNeutral,
        thumbColor: Color = COUITheme.colorScheme.labelPrimary.copy(alpha = 1f),
        thumbShadowColor: Color = COUITheme.colorScheme.sliderThumbShadow,
        conicLightColor: Color = IntentSliderDefaults.conicLightColor,
    ): IntentSliderColors {
        // Keyed on all six colors: while they compare equal across recompositions the same
        // IntentSliderColors instance is returned, and any changed argument builds a new one.
        return remember(
            backgroundColor,
            progressColor,
            secondaryProgressColor,
            thumbColor,
            thumbShadowColor,
            conicLightColor
        ) {
            IntentSliderColors(
                backgroundColor = backgroundColor,
                progressColor = progressColor,
                secondaryProgressColor = secondaryProgressColor,
                thumbColor = thumbColor,
                thumbShadowColor = thumbShadowColor,
                conicLightColor = conicLightColor
            )
        }
    }

    /**
     * Same keying and construction as intentSliderColors, but the defaults are constant colors
     * that do not change with the theme, except thumbShadowColor.
     */
    @Composable
    fun fixedColors(
        backgroundColor: Color = Color(0x4DFFFFFF),
        progressColor: Color = Color(0x8AFFFFFF),
        secondaryProgressColor: Color = Color(0x29FFFFFF),
        thumbColor: Color = Color.White,
        thumbShadowColor: Color = COUITheme.colorScheme.sliderThumbShadow,
        conicLightColor: Color = IntentSliderDefaults.conicLightColor,
    ): IntentSliderColors {
        return remember(
            backgroundColor,
            progressColor,
            secondaryProgressColor,
            thumbColor,
            thumbShadowColor,
            conicLightColor
        ) {
            IntentSliderColors(
                backgroundColor = backgroundColor,
                progressColor = progressColor,
                secondaryProgressColor = secondaryProgressColor,
                thumbColor = thumbColor,
                thumbShadowColor = thumbShadowColor,
                conicLightColor = conicLightColor
            )
        }
    }
}

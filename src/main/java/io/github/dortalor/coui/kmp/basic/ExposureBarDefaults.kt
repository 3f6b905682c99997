/*
 * Default sizes, exposure step labels, reset-button animation values and colours for the exposure
 * bar, gathered in one object so a call site can override single values. The colours come from a
 * remembered factory, so the same instance is returned while every input stays equal.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ExposureBarDefaults {
    /** Exposure steps from -2.0 to 2.0 in tenths; the middle one, "0.0", is the default. */
    val values: List<String> = (-20..20).map { tenths ->
        (if (tenths < 0) "-" else "") + "${kotlin.math.abs(tenths) / 10}.${kotlin.math.abs(tenths) % 10}"
    }

    /**
     * Bar size, corner radius, border stroke, blur radius and the horizontal inset of the scale
     * bar inside the bar.
     */
    val width: Dp = 328.dp
    val height: Dp = 64.dp
    val cornerRadius: Dp = 24.dp
    val borderWidth: Dp = 0.5f.dp
    val blurRadius: Dp = 80.dp
    val scaleBarHorizontalMargin: Dp = 44.dp

    /** With steps of 0.1, every half stop gets a major tick. */
    val majorTickInterval: Int = 5
    /**
     * Shares the scale bar's default value text size.
     */
    val valueTextSize: Dp = ScaleBarDefaults.ValueTextSize

    /**
     * Reset control geometry, the alpha constant named for its disabled look, and the angle of its
     * spin.
     */
    val resetButtonSize: Dp = 28.dp
    val resetIconSize: Dp = 16.dp
    val resetButtonMarginStart: Dp = 8.dp
    val resetButtonMarginTop: Dp = 8.dp
    val resetDisabledAlpha: Float = 0.3f
    val resetSpinDegrees: Float = 360f
    /**
     * The spin runs for 300 ms with accelerate-decelerate easing.
     */
    val spinAnimation: AnimationSpec<Float> = tween(300, easing = AccelerateDecelerateEasing)

    /**
     * Remembered on all seven arguments, so a new ExposureBarColors is built only when one of them
     * changes. The defaults are fixed colours, not theme colours; only the scale bar colours come
     * from their own defaults.
     */
    @Composable
    fun exposureBarColors(
        containerColor: Color = Color(0x7F000000),
        borderColor: Color = Color(0x1AFFFFFF),
        blurMixColor: Color = Color(0.302f, 0.302f, 0.302f, 0.6f),
        blurBlendColor: Color = Color(0.15f, 0.15f, 0.15f, 0.15f),
        resetButtonColor: Color = Color(0x1AFFFFFF),
        resetIconColor: Color = Color.White,
        scaleBarColors: ScaleBarColors = ScaleBarDefaults.scaleBarColors(),
    ): ExposureBarColors = remember(
        containerColor,
        borderColor,
        blurMixColor,
        blurBlendColor,
        resetButtonColor,
        resetIconColor,
        scaleBarColors,
    ) {
        ExposureBarColors(
            containerColor = containerColor,
            borderColor = borderColor,
            blurMixColor = blurMixColor,
            blurBlendColor = blurBlendColor,
            resetButtonColor = resetButtonColor,
            resetIconColor = resetIconColor,
            scaleBarColors = scaleBarColors,
        )
    }
}

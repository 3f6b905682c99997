/*
 * Gathers fixed Dp dimensions, Float factors, Long delays and default colors in one object. Only
 * colors() needs a composition, because it calls remember.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraFocusIndicatorDefaults {
    val IndicatorSize: Dp = 70.dp
    val EdgeMargin: Dp = 10.dp
    val SliderOffset: Dp = 55.dp
    val SliderFlipDistance: Dp = 82.dp
    val SliderTravel: Dp = 119.6.dp
    val SliderLineWidth: Dp = 1.76.dp
    val SliderLineGap: Dp = 11.7.dp
    val SunRadius: Dp = 5.03.dp
    val SunCoreRadius: Dp = 3.48.dp
    val SunRayInnerRadius: Dp = 6.81.dp
    val SunRayOuterRadius: Dp = 9.35.dp
    val SunRayWidth: Dp = 1.57.dp
    val OutlineWidth: Dp = 0.33.dp
    val LockButtonTouchSize: Dp = 30.dp
    val LockIconSize: Dp = 24.dp
    val LockButtonOffset: Dp = 88.dp
    val LockButtonFlipDistance: Dp = 103.dp
    val LabelTextSize: Dp = 12.dp
    val LabelShadowRadius: Dp = 2.dp
    val LabelMarginTop: Dp = 0.dp
    val LabelMaxWidth: Dp = 120.dp

    /**
     * Plain unitless multipliers, unlike the Dp values above.
     */
    val AppearScale: Float = 1.8f
    val DimmedAlpha: Float = 0.55f
    val DefaultExposure: Float = 0.5f
    val DragSensitivity: Float = 0.7f

    /**
     * The underscore in 3_000L is only a digit separator, so these three Long values read as 3000,
     * 1500 and 4000.
     */
    val AutoHideDelayMillis: Long = 3_000L
    val DimDelayMillis: Long = 1_500L
    val DimmedHideDelayMillis: Long = 4_000L

    /**
     * Keys remember on all five colors, so recomposition returns the same
     * CameraFocusIndicatorColors instance until any one of them differs, and passing an equal
     * color keeps the cached object. Every parameter has a default, so calling colors() with no
     * arguments gives the preset set.
     */
    @Composable
    fun colors(
        indicatorColor: Color = Color.White,
        lockedColor: Color = Color(0xFFFB822A),
        outlineColor: Color = Color(0x4D000000),
        labelColor: Color = Color.White,
        labelShadowColor: Color = Color(0x33000000),
    ): CameraFocusIndicatorColors = remember(
        indicatorColor,
        lockedColor,
        outlineColor,
        labelColor,
        labelShadowColor,
    ) {
        CameraFocusIndicatorColors(
            indicatorColor = indicatorColor,
            lockedColor = lockedColor,
            outlineColor = outlineColor,
            labelColor = labelColor,
            labelShadowColor = labelShadowColor,
        )
    }
}

package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Pixel sizes of the dial for one density and radius. Every Dp is converted once here, so a
 * density change needs a new instance.
 */
private class CameraZoomDialMetrics(
    private val density: Density,
    radiusDp: Dp,
) {
    val radius: Float = radiusDp.px()
    val unfoldDistance: Float = CameraZoomDialDefaults.unfoldDistance.px()
    val border: Float = CameraZoomDialDefaults.borderWidth.px()
    val tickLength: Float = CameraZoomDialDefaults.tickLength.px()
    val tickWidth: Float = CameraZoomDialDefaults.tickWidth.px()
    val indicatorWidth: Float = CameraZoomDialDefaults.indicatorWidth.px()
    /**
     * Radius of the tick midpoints. Moving half a tick inward from the top padding puts each
     * tick's outer end exactly at radius minus padding.
     */
    val tickRadius: Float = radius - tickLength / 2f - CameraZoomDialDefaults.tickPaddingTop.px()
    val labelMargin: Float = CameraZoomDialDefaults.labelMarginTop.px()
    val labelBaselineOffset: Float = CameraZoomDialDefaults.labelBaselineOffset.px()
    val labelTextSize: Float = CameraZoomDialDefaults.labelTextSize.px()
    val valueTextSize: Float = CameraZoomDialDefaults.valueTextSize.px()
    val labelFadeMargin: Float = CameraZoomDialDefaults.labelFadeMargin.px()
    val multiplySpacing: Float = CameraZoomDialDefaults.multiplySignSpacing.px()
    val glyphWidth: Float = 8.dp.px()
    val glyphHeight: Float = 15.dp.px()
    val labelTouch: Float = CameraZoomDialDefaults.labelTouchSize.px()
    val hotAreaHorizontal: Float = CameraZoomDialDefaults.hotAreaHorizontal.px()
    val hotAreaVertical: Float = CameraZoomDialDefaults.hotAreaVertical.px()
    val contentCenterY: Float = CameraZoomDialDefaults.contentCenterY.px()
    val minHeight: Float = CameraZoomDialDefaults.minHeight.px()
    val multiplySign: Path = multiplySignPath(1.dp.px())

    private fun Dp.px(): Float = with(density) { toPx() }
}

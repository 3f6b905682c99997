/*
 * Converts the zoom dial's Dp sizes, mostly taken from CameraZoomDialDefaults, into pixel Floats
 * once for one Density, so later drawing and hit-testing code reads plain fields. Every value is
 * computed at construction, so a new instance is needed whenever the density or radius changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class CameraZoomDialMetrics(
    private val density: Density,
    radiusDp: Dp,
) {
    val radius: Float = radiusDp.px()
    val unfoldDistance: Float = CameraZoomDialDefaults.UnfoldDistance.px()
    val border: Float = CameraZoomDialDefaults.BorderWidth.px()
    val tickLength: Float = CameraZoomDialDefaults.TickLength.px()
    val tickWidth: Float = CameraZoomDialDefaults.TickWidth.px()
    val indicatorWidth: Float = CameraZoomDialDefaults.IndicatorWidth.px()
    /**
     * Ticks are centred on this radius, so their outer end lies TickPaddingTop inside the outer
     * radius.
     */
    val tickRadius: Float = radius - tickLength / 2f - CameraZoomDialDefaults.TickPaddingTop.px()
    val labelMargin: Float = CameraZoomDialDefaults.LabelMarginTop.px()
    val labelBaselineOffset: Float = CameraZoomDialDefaults.LabelBaselineOffset.px()
    val labelTextSize: Float = CameraZoomDialDefaults.LabelTextSize.px()
    val valueTextSize: Float = CameraZoomDialDefaults.ValueTextSize.px()
    val labelFadeMargin: Float = CameraZoomDialDefaults.LabelFadeMargin.px()
    val multiplySpacing: Float = CameraZoomDialDefaults.MultiplySignSpacing.px()
    val glyphWidth: Float = 8.dp.px()
    val glyphHeight: Float = 15.dp.px()
    val labelTouch: Float = CameraZoomDialDefaults.LabelTouchSize.px()
    val hotAreaHorizontal: Float = CameraZoomDialDefaults.HotAreaHorizontal.px()
    val hotAreaVertical: Float = CameraZoomDialDefaults.HotAreaVertical.px()
    val contentCenterY: Float = CameraZoomDialDefaults.ContentCenterY.px()
    val minHeight: Float = CameraZoomDialDefaults.MinHeight.px()
    /**
     * Built once with a 1 dp pixel value and shared by every draw.
     */
    val multiplySign: Path = multiplySignPath(1.dp.px())

    /**
     * Constructor properties are assigned before the body initializers run, so the fields above
     * can call this with density already set.
     */
    private fun Dp.px(): Float = with(density) { toPx() }
}

/*
 * Gathers the zoom dial's default zoom stops, dp sizes, collapse delay and color factory in one
 * place. The sizes and the delay are plain constants that callers read directly.
 * cameraZoomDialColors runs inside composition and builds a CameraZoomDialColors from its
 * arguments.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object CameraZoomDialDefaults {
    // ── 可配置的档位 ──
    val Stops = listOf(0.6f, 1f, 2f, 3f, 10f, 20f, 120f)

    // ── 可配置大小 ──
    val Radius = 199.dp
    val UnfoldDistance = 33.dp
    val BorderWidth = 0.7.dp
    val TickLength = 10.dp
    val TickPaddingTop = 8.dp
    val TickWidth = 0.66.dp
    val IndicatorWidth = 1.5.dp
    val LabelMarginTop = 18.dp
    val LabelBaselineOffset = 4.dp
    val LabelTextSize = 12.dp
    val ValueTextSize = 12.dp
    val LabelFadeMargin = 4.dp
    val MultiplySignSpacing = 1.dp
    val LabelTouchSize = 15.dp

    val HotAreaHorizontal = 17.dp
    val HotAreaVertical = 12.dp
    val ContentCenterY = 86.7.dp
    /**
     * Is 11.3 dp greater than ContentCenterY.
     */
    val MinHeight = 98.dp

    // ── 可配置延迟 ──
    val CollapseDelayMillis = 1500L

    // ── 可配置颜色 ──
    @Composable
    fun cameraZoomDialColors(
        containerColor: Color = Color(0x7F000000),
        borderColor: Color = Color(0x1AFFFFFF),
        tickColor: Color = Color.White,
        labelColor: Color = Color.White,
        indicatorColor: Color = Color(0xFFFB822A),
        valueColor: Color = Color(0xFFFB822A)
    ): CameraZoomDialColors = remember(
        containerColor, borderColor, tickColor, labelColor,
        indicatorColor, valueColor
    ) {
        // remember is keyed on all six colors, so recomposition reuses this instance until any
        // argument changes.
        CameraZoomDialColors(
            containerColor = containerColor,
            borderColor = borderColor,
            tickColor = tickColor,
            labelColor = labelColor,
            indicatorColor = indicatorColor,
            valueColor = valueColor
        )
    }
}

package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

// Draws the current, min and max zoom texts with their suffixes on a canvas,
// scaled in and out with the visibility fraction.
@Composable
private fun ZoomValueLabels(
    zoomText: String,
    minText: String,
    maxText: String,
    visibility: () -> Float,
    colors: CameraZoomBarColors,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Dividing by fontScale cancels the user's font scaling, so labels keep a fixed size in the
    // bar.
    val valueStyle = remember(density) {
        TextStyle(
            fontSize = (CameraZoomBarDefaults.valueTextSize.value / density.fontScale).sp,
            fontWeight = FontWeight.Normal
        )
    }
    val minMaxStyle = remember(density) {
        TextStyle(
            fontSize = (CameraZoomBarDefaults.minMaxTextSize.value / density.fontScale).sp,
            fontWeight = FontWeight.Normal
        )
    }
    val valueLayout = remember(zoomText, valueStyle) {
        textMeasurer.measure(zoomText, valueStyle)
    }
    // Width of a typical value, so the value/suffix group stays put while the text changes
    val standardValueWidth = remember(valueStyle) {
        textMeasurer.measure("2.5", valueStyle).size.width
    }
    val minLayout = remember(minText, minMaxStyle) {
        textMeasurer.measure(minText, minMaxStyle)
    }
    val maxLayout = remember(maxText, minMaxStyle) {
        textMeasurer.measure(maxText, minMaxStyle)
    }
    val largeSuffix = rememberZoomSuffix(large = true)
    val thumbSuffix = rememberZoomSuffix(large = false)

    Canvas(modifier = modifier) {
        val visible = visibility()
        // Nothing is drawn while hidden, which also skips the zero-scale transforms below.
        if (visible <= 0f) return@Canvas
        // Centered on the labels height rather than the canvas height, so all three groups share
        // one baseline row.
        val centerY = CameraZoomBarDefaults.labelsHeight.toPx() / 2f
        val centerX = size.width / 2f

        val valueSlotWidth = CameraZoomBarDefaults.valueWidth.toPx()
        val suffixGap = CameraZoomBarDefaults.largeSuffixSpacing.toPx()
        val largeSuffixWidth = CameraZoomBarDefaults.largeSuffixWidth.toPx()
        // Places the suffix so that a value as wide as "2.5" plus the gap and suffix sits centered
        // in the value slot. The value text then grows leftward from it, so the suffix does not
        // move as the zoom text changes. With a slot of 100, a suffix of 20, a standard width of
        // 30 and a gap of 4, suffixLeft = centerX - 50 + 57 = centerX + 7.
        val suffixLeft = centerX - valueSlotWidth / 2f + (valueSlotWidth - largeSuffixWidth + standardValueWidth + suffixGap) / 2f
        withTransform({
            // The value group pops from half size at visibility near 0 to full size at 1, while
            // the min/max groups scale all the way from 0.
            val popScale = 0.5f + visible * 0.5f
            scale(scaleX = popScale, scaleY = popScale, pivot = androidx.compose.ui.geometry.Offset(centerX, centerY))
        }) {
            drawOutlinedText(
                layout = valueLayout,
                topLeft = androidx.compose.ui.geometry.Offset(
                    x = suffixLeft - suffixGap - valueLayout.size.width,
                    y = centerY - valueLayout.size.height / 2f
                ),
                colors = colors,
                alpha = visible
            )
            drawZoomSuffix(
                paths = largeSuffix,
                large = true,
                left = suffixLeft,
                centerY = centerY,
                color = colors.contentColor,
                alpha = visible
            )
        }

        val thumbGap = CameraZoomBarDefaults.thumbSuffixSpacing.toPx()
        val thumbSuffixWidth = CameraZoomBarDefaults.smallSuffixWidth.toPx()
        val minMaxMargin = CameraZoomBarDefaults.minMaxMargin.toPx()
        val minGroupWidth = minLayout.size.width + thumbGap + thumbSuffixWidth
        // The pivot is the middle of the min group, so it grows in place from its own center.
        withTransform({ scale(scaleX = visible, scaleY = visible, pivot = androidx.compose.ui.geometry.Offset(minMaxMargin + minGroupWidth / 2f, centerY)) }) {
            drawOutlinedText(
                layout = minLayout,
                topLeft = androidx.compose.ui.geometry.Offset(
                    x = minMaxMargin,
                    y = centerY - minLayout.size.height / 2f
                ),
                colors = colors,
                alpha = visible
            )
            drawZoomSuffix(
                paths = thumbSuffix,
                large = false,
                left = minMaxMargin + minLayout.size.width + thumbGap,
                centerY = centerY,
                color = colors.contentColor,
                alpha = visible
            )
        }

        val maxGroupWidth = maxLayout.size.width + thumbGap + thumbSuffixWidth
        // The max group is anchored from the right edge with the same margin, mirroring the min
        // group.
        val maxGroupLeft = size.width - minMaxMargin - maxGroupWidth
        withTransform({ scale(scaleX = visible, scaleY = visible, pivot = androidx.compose.ui.geometry.Offset(maxGroupLeft + maxGroupWidth / 2f, centerY)) }) {
            drawOutlinedText(
                layout = maxLayout,
                topLeft = androidx.compose.ui.geometry.Offset(
                    x = maxGroupLeft,
                    y = centerY - maxLayout.size.height / 2f
                ),
                colors = colors,
                alpha = visible
            )
            drawZoomSuffix(
                paths = thumbSuffix,
                large = false,
                left = maxGroupLeft + maxLayout.size.width + thumbGap,
                centerY = centerY,
                color = colors.contentColor,
                alpha = visible
            )
        }
    }
}

package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

private val ZoomMoveEaseEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
private val ZoomStandardEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

// Animates the joystick back to the middle and fades the zoom text back in.
private fun returnToMiddle(
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    textAlpha: Animatable<Float, AnimationVector1D>,
    from: Float,
) {
    // The farther from the middle, the longer the way back.
    val duration = (abs(from - 0.5f) / 0.5f * 334f).toInt() + 333
    scope.launch {
        // Snapping first starts the return from the release position, not from wherever an earlier
        // animation left off. At the far ends (0 or 1) the trip takes 667 ms; at 0.5 it takes 333
        // ms.
        progress.snapTo(from)
        progress.animateTo(0.5f, tween(durationMillis = duration, easing = ZoomMoveEaseEasing))
    }
    scope.launch {
        // The text restarts from fully transparent, so it fades in on every release while the
        // thumb travels back.
        textAlpha.snapTo(0f)
        textAlpha.animateTo(1f, tween(durationMillis = 183, easing = ZoomStandardEasing))
    }
}

private fun DrawScope.drawZoomJoystick(
    dragEmphasis: Animatable<Float, AnimationVector1D>,
    joystickValue: Animatable<Float, AnimationVector1D>,
    colors: CameraZoomBarColors,
    contentAlpha: Animatable<Float, AnimationVector1D>,
    zoomText: TextLayoutResult,
    suffixPaths: ZoomSuffixPaths,
    isDraggingState: MutableState<Boolean>,
) {
    val frameWidth = size.width
    val center = size.height / 2f
    val padding = CameraZoomBarDefaults.barPadding.toPx()
    val dragging = dragEmphasis.value
    val thumbWidth = lerpPx(CameraZoomBarDefaults.thumbSize.toPx(), CameraZoomBarDefaults.draggingThumbSize.toPx(), dragging)
    val lineWidth =
        lerpPx(CameraZoomBarDefaults.lineWidth.toPx(), CameraZoomBarDefaults.draggingLineWidth.toPx(), dragging)
    val thumbBorder = lineWidth / 2f
    val drawCenter = frameWidth / 2f
    // Maps 0..1 so the thumb stays inside the padding. With width 200, padding 10 and thumb 20,
    // the center runs from 20 to 180, and 0.5 gives 100.
    val thumbCenter =
        joystickValue.value * (frameWidth - (padding * 2f) - thumbWidth) + padding + thumbWidth / 2f
    val halfThumb = thumbWidth / 2f

    // The highlight runs from the bar's middle to the near edge of the thumb. It is drawn only
    // once the whole thumb has left the middle.
    if (thumbCenter > (frameWidth + thumbWidth) / 2f) {
        drawLine(
            color = colors.highlightColor,
            start = Offset(drawCenter, center),
            end = Offset(thumbCenter - halfThumb, center),
            strokeWidth = lineWidth,
            cap = StrokeCap.Butt,
        )
    } else if (thumbCenter < (frameWidth - thumbWidth) / 2f) {
        drawLine(
            color = colors.highlightColor,
            start = Offset(drawCenter, center),
            end = Offset(thumbCenter + halfThumb, center),
            strokeWidth = lineWidth,
            cap = StrokeCap.Butt,
        )
    }

    val cornerRadius = CornerRadius(lineWidth / 2f, lineWidth / 2f)
    if (thumbCenter - halfThumb > padding) {
        // The track reaches half a line width under the thumb, so its rounded end is hidden by the
        // ring.
        val trackSize = Size(thumbCenter - halfThumb + lineWidth / 2f - padding, lineWidth)
        val trackTopLeft = Offset(padding, center - lineWidth / 2f)
        // The shadow is drawn first, and the track is drawn over the same rectangle.
        drawRoundRect(color = colors.trackShadowColor, topLeft = trackTopLeft, size = trackSize, cornerRadius = cornerRadius)
        drawRoundRect(color = colors.trackColor, topLeft = trackTopLeft, size = trackSize, cornerRadius = cornerRadius)
    }
    if (thumbCenter + halfThumb < frameWidth - padding) {
        val trackSize = Size(frameWidth - padding - (thumbCenter + halfThumb - lineWidth / 2f), lineWidth)
        val trackTopLeft = Offset(thumbCenter + halfThumb - lineWidth / 2f, center - lineWidth / 2f)
        drawRoundRect(color = colors.trackShadowColor, topLeft = trackTopLeft, size = trackSize, cornerRadius = cornerRadius)
        drawRoundRect(color = colors.trackColor, topLeft = trackTopLeft, size = trackSize, cornerRadius = cornerRadius)
    }

    // The stroke is centered on the radius, so the ring's outer edge lands exactly at thumbWidth /
    // 2.
    drawCircle(
        color = colors.thumbColor,
        radius = (thumbWidth - thumbBorder) / 2f,
        center = Offset(thumbCenter, center),
        style = Stroke(width = thumbBorder),
    )

    if (!isDraggingState.value && contentAlpha.value > 0f) {
        val suffixSpacing = CameraZoomBarDefaults.thumbSuffixSpacing.toPx()
        val suffixWidth = CameraZoomBarDefaults.smallSuffixWidth.toPx()
        // The number and its suffix are centered on the thumb as one block.
        val textBlockWidth = zoomText.size.width + suffixSpacing + suffixWidth
        drawOutlinedText(
            layout = zoomText,
            topLeft = Offset(
                x = thumbCenter - textBlockWidth / 2f,
                y = center - zoomText.size.height / 2f,
            ),
            colors = colors,
            alpha = contentAlpha.value,
        )
        drawZoomSuffix(
            paths = suffixPaths,
            large = false,
            left = thumbCenter - textBlockWidth / 2f + zoomText.size.width + suffixSpacing,
            centerY = center,
            color = colors.contentColor,
            alpha = contentAlpha.value,
        )
    }
}

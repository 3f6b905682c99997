package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val ZoomMoveEaseEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

@Composable
private fun ZoomJoystick(
    zoomText: String,
    enabled: Boolean,
    onDragStart: (Float) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onTap: () -> Unit,
    barAlpha: () -> Float,
    colors: CameraZoomBarColors,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val textMeasurer = rememberTextMeasurer()

    // The pointerInput block restarts only when enabled changes, so the gesture loop reads these
    // handlers through updated state to always call the latest lambdas.
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)
    val currentOnTap by rememberUpdatedState(onTap)

    val progress = remember { Animatable(0.5f) }
    var dragging by remember { mutableStateOf(false) }
    val emphasis = remember { Animatable(0f) }
    val textAlpha = remember { Animatable(1f) }

    // Divide by the font scale so the thumb label keeps a fixed size regardless of system font settings
    val textStyle = remember(density) {
        TextStyle(
            fontSize = (CameraZoomBarDefaults.thumbTextSize.value / density.fontScale).sp,
            fontWeight = FontWeight.Bold
        )
    }
    val textLayout = remember(zoomText, textStyle) { textMeasurer.measure(zoomText, textStyle) }
    val suffix = rememberZoomSuffix(large = false)

    fun emphasize(on: Boolean) {
        scope.launch {
            emphasis.animateTo(if (on) 1f else 0f, tween(300, easing = ZoomMoveEaseEasing))
        }
    }

    Canvas(
        modifier = modifier
            .size(CameraZoomBarDefaults.barWidth, CameraZoomBarDefaults.barHeight)
            .graphicsLayer { alpha = barAlpha() }
            .pointerInput(enabled) {
                // No gesture handling is installed while disabled. Toggling enabled restarts this
                // block.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    // The gesture starts even if another handler already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val totalDragDp = 56.dp
                    val totalDragPx = totalDragDp.toPx()

                    // The pill grows on every press, before it is known whether the press is a tap
                    // or a drag.
                    emphasize(true)
                    var anchorX = down.position.x
                    val startProgress = progress.value
                    var isDragging = false
                    try {
                        // Each move event is measured from the previous event's position, not the
                        // press point, so the progress change adds up across events. 56dp of
                        // travel spans the whole 0..1 range: a 14dp move shifts progress by 0.25.
                        drag(down.id) { change ->
                            val offsetX = change.position.x - anchorX
                            val progressDelta = offsetX / totalDragPx
                            val newProgress =
                                (progress.value + progressDelta).coerceIn(0f, 1f)
                            // snapTo suspends and the drag callback cannot, so each update is
                            // launched on the composition scope.
                            scope.launch {
                                progress.snapTo(newProgress)
                            }
                            anchorX = change.position.x
                            if (!isDragging) {
                                isDragging = true
                                dragging = true
                                scope.launch {
                                    textAlpha.animateTo(0f, CameraZoomBarDefaults.zoomDiveSpec())
                                }
                                // Reports the progress held at press time, before this first move
                                // was applied.
                                currentOnDragStart(startProgress)
                            }
                            currentOnDrag(newProgress)
                            change.consume()
                        }
                    } finally {
                        // This also runs when the gesture is cancelled. A press that never
                        // produced a move event ends as a tap, and only a real drag reports drag
                        // end.
                        if (isDragging) {
                            dragging = false
                            scope.launch {
                                textAlpha.animateTo(1f, CameraZoomBarDefaults.zoomFloatSpec())
                            }
                            currentOnDragEnd()
                            emphasize(false)
                        } else {
                            currentOnTap()
                            emphasize(false)
                        }
                    }
                }
            }
    ) {
        val e = emphasis.value
        val cx = size.width * progress.value
        val cy = size.height / 2f

        val currentX = 84.dp.toPx()
        val currentY = 36.dp.toPx()
        val currentEx = 10.dp.toPx()
        val currentEy = 10.dp.toPx()
        // Full pill size. As emphasis goes from 0 to 1, the width grows from 84dp to 104dp and the
        // height from 36dp to 56dp.
        val currentHW = lerp(currentX, currentX + currentEx * 2f, e)
        val currentHH = lerp(currentY, currentY + currentEy * 2f, e)
        // At rest the radius is half the height, giving a stadium shape. Fully emphasized it is
        // 56dp / 2.85, about 19.6dp, a squarer pill.
        val currentCorner = lerp(currentHH / 2f, currentHH / 2.85f, e)

        val minX = 20.dp.toPx()
        val maxX = 248.dp.toPx()
        // Keeps the pill between 20dp and 248dp. At the largest width of 104dp the centre stays
        // within 72dp..196dp, so the bounds never cross.
        val clampedCx = cx.coerceIn(minX + currentHW / 2f, maxX - currentHW / 2f)

        val strokeW = 0.8.dp.toPx()
        val isDark = colors.handleBgColorNoAlpha.luminance() < 0.5f

        withTransform({
            // A radius far beyond the track height rounds both ends fully, and the pill is clipped
            // to the track.
            clipPath(Path().apply {
                addRoundRect(
                    RoundRect(
                        left = CameraZoomBarDefaults.barTrackPadding,
                        top = CameraZoomBarDefaults.barTrackPadding,
                        right = size.width - CameraZoomBarDefaults.barTrackPadding,
                        bottom = size.height - CameraZoomBarDefaults.barTrackPadding,
                        cornerRadius = CornerRadius(1000f, 1000f)
                    )
                )
            })
        }) {
            val pillPath = Path().apply {
                addRoundRect(
                    RoundRect(
                        left = clampedCx - currentHW / 2f,
                        top = cy - currentHH / 2f,
                        right = clampedCx + currentHW / 2f,
                        bottom = cy + currentHH / 2f,
                        cornerRadius = CornerRadius(currentCorner, currentCorner)
                    )
                )
            }
            drawPath(pillPath, colors.handleBgColor, style = Fill)
            drawPath(pillPath, if (isDark) Color(0xFF8E8E8E) else Color(0xFF7F7F7F), style = Stroke(width = strokeW))

            // While dragging, the suffix lifts by 1dp.
            withTransform({ translate(left = 0f, top = if (dragging) -1.dp.toPx() else 0f) }) {
                translate(
                    left = clampedCx - suffix.widthPx / 2f,
                    top = cy - suffix.heightPx / 2f
                ) {
                    scale(
                        scaleX = suffix.width / suffix.widthPx,
                        scaleY = suffix.height / suffix.heightPx,
                        pivot = Offset(0f, 0f)
                    ) {
                        drawPath(suffix.path, colors.handleTextMainColor.copy(alpha = textAlpha.value))
                    }
                }
            }

            val textX = clampedCx - textLayout.size.width / 2f
            // The label sinks up to 1dp as emphasis grows, with a fixed half-pixel upward nudge.
            val textY = (cy - textLayout.size.height / 2f + 1.dp.toPx() * e) - 0.5f
            drawText(
                textLayoutResult = textLayout,
                color = colors.handleTextMainColor.copy(alpha = textAlpha.value),
                topLeft = Offset(textX, textY)
            )
        }
    }
}

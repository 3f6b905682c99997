package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp

/** Duration of one full turn of the spinner. */
private const val RotatingSpinnerTurnMillis = 1000

/** Angle covered by the spinner's arc. */
private const val RotatingSpinnerSweepAngle = 270f

/**
 * Rotating spinner: an arc on a ring of [ringSize] with [strokeWidth], centered in a box of
 * [size], turning while [paused] is false. A paused spinner holds its current angle.
 */
@Composable
fun RotatingProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = ProgressIndicatorDefaults.rotatingProgressIndicatorColor(),
    size: Dp = ProgressIndicatorDefaults.defaultRotatingProgressIndicatorSize,
    ringSize: Dp = ProgressIndicatorDefaults.defaultRotatingProgressIndicatorRingDiameter,
    strokeWidth: Dp = ProgressIndicatorDefaults.defaultRotatingProgressIndicatorStrokeWidth,
    paused: Boolean = false,
) {
    val rotation = remember { Animatable(0f) }
    LaunchedEffect(paused) {
        if (paused) return@LaunchedEffect
        while (true) {
            // Each turn starts from the angle left by the previous one, so resuming after a pause
            // does not jump.
            val start = rotation.value % 360f
            rotation.snapTo(start)
            rotation.animateTo(
                start + 360f,
                tween(RotatingSpinnerTurnMillis, easing = LinearEasing)
            )
        }
    }
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(ringSize)) {
            val strokePx = strokeWidth.toPx()
            val inset = strokePx / 2f
            rotate(rotation.value) {
                drawArc(
                    color = color,
                    startAngle = -90f,
                    sweepAngle = RotatingSpinnerSweepAngle,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(
                        this.size.width - strokePx,
                        this.size.height - strokePx
                    ),
                    style = Stroke(width = strokePx, cap = StrokeCap.Round)
                )
            }
        }
    }
}

package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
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
    val rotation = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(paused) {
        if (paused) return@LaunchedEffect
        // The angle follows the frame time from where it stood, so resuming after a pause does
        // not jump.
        val startAngle = rotation.floatValue
        val startNanos = withFrameNanos { it }
        while (true) {
            withFrameNanos { frameNanos ->
                val turns = (frameNanos - startNanos) / 1_000_000f / RotatingSpinnerTurnMillis
                rotation.floatValue = (startAngle + turns * 360f) % 360f
            }
        }
    }
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(ringSize)) {
            val strokePx = strokeWidth.toPx()
            val inset = strokePx / 2f
            rotate(rotation.floatValue) {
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

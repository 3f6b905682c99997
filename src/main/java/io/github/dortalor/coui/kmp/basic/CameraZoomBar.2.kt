package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor

@Composable
fun CameraZoomBar(
    zoom: Float,
    onZoomChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    minZoom: Float = CameraZoomBarDefaults.minZoom,
    maxZoom: Float = CameraZoomBarDefaults.maxZoom,
    showStepButtons: Boolean = true,
    showValueLabels: Boolean = true,
    colors: CameraZoomBarColors = CameraZoomBarDefaults.cameraZoomBarColors(),
) {
    // Both bounds feed coerceIn and the zoom-step formula, so an empty or reversed range is
    // rejected up front instead of failing later inside the frame loop.
    require(maxZoom > minZoom) { "CameraZoomBar needs maxZoom > minZoom" }
    val haptic = rememberCouiHaptic()
    val scope = rememberCoroutineScope()
    // These are read by the long-running effect and the button callbacks, so they always see the
    // latest zoom, callback and haptic without restarting the loop.
    val currentZoom = rememberUpdatedState(zoom)
    val currentOnZoomChange = rememberUpdatedState(onZoomChange)
    val currentHaptic = rememberUpdatedState(haptic)
    val velocity = remember { mutableFloatStateOf(0f) }
    val zooming = remember { mutableStateOf(false) }
    val barAlpha = remember { Animatable(1f) }
    val atLimit = remember { mutableStateOf(false) }
    val labelsVisibility = remember { Animatable(0f) }
    val labelsJob = remember { mutableStateOf<Job?>(null) }

    // While zooming, advance the zoom in fixed 25 ms steps driven by the
    // frame clock; each step grows with the current zoom.
    LaunchedEffect(zooming.value, minZoom, maxZoom) {
        // When zooming turns false the effect restarts and returns here, which cancels the running
        // loop.
        if (!zooming.value) return@LaunchedEffect
        // The first frame only sets the baseline, so the first delta is not measured from zero.
        var lastFrame = withFrameMillis { it }
        var accumulated = 0L
        while (true) {
            val now = withFrameMillis { it }
            accumulated += now - lastFrame
            lastFrame = now
            if (accumulated >= 25L) {
                // Re-read the zoom on every batch so changes from the caller or a step animation
                // are picked up, and clamp it because the caller may pass an out-of-range value.
                var next = currentZoom.value.coerceIn(minZoom, maxZoom)
                val v = velocity.floatValue
                // Catch up on slow frames: a 60 ms frame runs two steps and carries 10 ms over.
                while (accumulated >= 25L) {
                    accumulated -= 25L
                    val before = next
                    // Example with minZoom = 1 and v = 5: at zoom 1 a step adds 0.0152, and at
                    // zoom 20 it adds 0.4947.
                    next = (v / 5f * ((next - minZoom) / (20f - minZoom) * 0.4795f + 0.0152f) + next)
                        .coerceIn(minZoom, maxZoom)
                    // A step that lands on a limit gives haptic feedback and dims the bar.
                    if (next == minZoom && before > minZoom ||
                        next == maxZoom && before < maxZoom
                    ) {
                        currentHaptic.value(CouiHapticEffect.Strength)
                        // Dim only on the first hit so repeated limit steps don't restart the
                        // fade.
                        if (!atLimit.value) dimBar(scope, atLimit, barAlpha, true)
                    }
                }
                // Moving away from the limit restores the bar.
                if (atLimit.value &&
                    (next == minZoom && v > 0f || next == maxZoom && v < 0f)
                ) {
                    dimBar(scope, atLimit, barAlpha, false)
                }
                // At a limit the value stops changing, so skip the callback rather than reporting
                // the same zoom every tick.
                if (next != currentZoom.value) currentOnZoomChange.value(next)
            }
        }
    }
    val stepJob = remember { mutableStateOf<Job?>(null) }

    val zoomText = CameraLensBarDefaults.formatZoomRatio(zoom)
    Column(
        modifier = modifier
            .width(IntrinsicSize.Max)
            .semantics {
                stateDescription = "${zoomText}×"
                // Clamp the zoom so the reported current value stays inside the reported range.
                progressBarRangeInfo =
                    ProgressBarRangeInfo(zoom.coerceIn(minZoom, maxZoom), minZoom..maxZoom)
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showValueLabels) {
            // The labels overlap the bar by labelsOverlap, so only the rest is reserved.
            ZoomValueLabels(
                text = zoomText,
                minText = CameraLensBarDefaults.formatZoomRatio(minZoom),
                maxText = CameraLensBarDefaults.formatZoomRatio(maxZoom),
                alpha = { labelsVisibility.value },
                colors = colors,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(CameraZoomBarDefaults.labelsHeight - CameraZoomBarDefaults.labelsOverlap),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (showStepButtons) {
                // Cancel any earlier step so two animations never write the zoom at once. Example:
                // ceil(2.3) - 1 gives 2, and ceil(2.0) - 1 gives 1.
                val stepDown: () -> Unit = {
                    stepJob.value?.cancel()
                    stepJob.value = scope.launch {
                        val target = (ceil(currentZoom.value) - 1f).coerceIn(minZoom, maxZoom)
                        animate(currentZoom.value, target) { value, _ ->
                            currentOnZoomChange.value(value)
                        }
                    }
                }
                val stepDownStart: () -> Unit = {
                    startZooming(
                        minZoom, maxZoom, velocity, zooming, currentHaptic, currentZoom, scope,
                        atLimit, barAlpha, -CameraZoomBarDefaults.holdVelocity,
                    )
                }
                val stepDownEnd: () -> Unit = {
                    stopZooming(zooming, velocity, atLimit, scope, barAlpha)
                }
                ZoomStepButton(
                    forward = false,
                    enabled = enabled,
                    onClick = stepDown,
                    onHoldStart = stepDownStart,
                    onHoldEnd = stepDownEnd,
                    colors = colors,
                )
            }
            ZoomJoystick(
                text = zoomText,
                enabled = enabled,
                onHold = { speed ->
                    showLabels(scope, labelsJob, labelsVisibility, true)
                    startZooming(
                        minZoom, maxZoom, velocity, zooming, currentHaptic, currentZoom, scope,
                        atLimit, barAlpha, speed,
                    )
                },
                onVelocityInstantChange = { speed -> velocity.floatValue = speed },
                onHoldEnd = {
                    stopZooming(zooming, velocity, atLimit, scope, barAlpha)
                    showLabels(scope, labelsJob, labelsVisibility, false)
                },
                onTap = {
                    labelsJob.value?.cancel()
                    labelsJob.value = scope.launch {
                        // Toggle on the target rather than the current value, so a tap during a
                        // fade reverses it.
                        labelsVisibility.animateTo(if (labelsVisibility.targetValue > 0f) 0f else 1f)
                    }
                },
                alpha = { barAlpha.value },
                colors = colors,
                modifier = Modifier.padding(horizontal = CameraZoomBarDefaults.barHorizontalMargin),
            )
            if (showStepButtons) {
                // Example: floor(2.3) + 1 gives 3, and floor(2.0) + 1 also gives 3.
                val stepUp: () -> Unit = {
                    stepJob.value?.cancel()
                    stepJob.value = scope.launch {
                        val target = (floor(currentZoom.value) + 1f).coerceIn(minZoom, maxZoom)
                        animate(currentZoom.value, target) { value, _ ->
                            currentOnZoomChange.value(value)
                        }
                    }
                }
                val stepUpStart: () -> Unit = {
                    startZooming(
                        minZoom, maxZoom, velocity, zooming, currentHaptic, currentZoom, scope,
                        atLimit, barAlpha, CameraZoomBarDefaults.holdVelocity,
                    )
                }
                val stepUpEnd: () -> Unit = {
                    stopZooming(zooming, velocity, atLimit, scope, barAlpha)
                }
                ZoomStepButton(
                    forward = true,
                    enabled = enabled,
                    onClick = stepUp,
                    onHoldStart = stepUpStart,
                    onHoldEnd = stepUpEnd,
                    colors = colors,
                )
            }
        }
    }
}

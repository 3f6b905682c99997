package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

internal val ZoomStandardEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
internal val ZoomLabelEasing = CubicBezierEasing(0.5f, 0.0f, 0.3f, 1.0f)

private val ZoomStepEasing = CubicBezierEasing(0.0f, 0.0f, 0.1f, 1.0f)

// Fades the zoom labels in or out, replacing any label animation still running.
private fun showLabels(
    scope: CoroutineScope,
    labelsJob: MutableState<Job?>,
    labelsVisibility: Animatable<Float, AnimationVector1D>,
    visible: Boolean,
) {
    labelsJob.value?.cancel()
    labelsJob.value = scope.launch {
        labelsVisibility.animateTo(
            if (visible) 1f else 0f,
            tween(durationMillis = 250, easing = ZoomLabelEasing),
        )
    }
}

// Dims the bar to half opacity while the zoom sits at one of its limits.
private fun dimBar(
    scope: CoroutineScope,
    atLimit: MutableState<Boolean>,
    barAlpha: Animatable<Float, AnimationVector1D>,
    dim: Boolean,
) {
    // The flag is set before the fade starts, so stopZooming sees it at once.
    atLimit.value = dim
    scope.launch {
        barAlpha.animateTo(
            if (dim) 0.5f else 1f,
            tween(durationMillis = 180, easing = ZoomStandardEasing),
        )
    }
}

private fun startZooming(
    minZoom: Float,
    maxZoom: Float,
    velocity: MutableFloatState,
    zooming: MutableState<Boolean>,
    currentHaptic: State<(CouiHapticEffect) -> Unit>,
    currentZoom: State<Float>,
    scope: CoroutineScope,
    atLimit: MutableState<Boolean>,
    barAlpha: Animatable<Float, AnimationVector1D>,
    speed: Float,
) {
    velocity.floatValue = speed
    zooming.value = true
    currentHaptic.value(CouiHapticEffect.Strength)
    val zoom = currentZoom.value
    // Zooming further past a limit is not possible, so signal it by dimming the bar.
    if ((zoom <= minZoom && speed <= 0f) || (zoom >= maxZoom && speed >= 0f)) {
        dimBar(scope, atLimit, barAlpha, true)
    }
}

private fun stopZooming(
    zooming: MutableState<Boolean>,
    velocity: MutableFloatState,
    atLimit: MutableState<Boolean>,
    scope: CoroutineScope,
    barAlpha: Animatable<Float, AnimationVector1D>,
) {
    zooming.value = false
    velocity.floatValue = 0f
    // The bar only brightens if it was dimmed, which avoids starting an unneeded alpha animation.
    if (atLimit.value) {
        dimBar(scope, atLimit, barAlpha, false)
    }
}

// Animates the zoom by one step, reporting every intermediate value.
private fun step(
    minZoom: Float,
    maxZoom: Float,
    scope: CoroutineScope,
    stepJob: MutableState<Job?>,
    currentZoom: State<Float>,
    currentOnZoomChange: State<(Float) -> Unit>,
    delta: Float,
) {
    // Cancelling first means a step that changes nothing still stops the running one.
    stepJob.value?.cancel()
    val from = currentZoom.value
    // The target is clamped, so near a limit the step is cut short. For example, with a delta of
    // 0.5 and a maxZoom of 10, a zoom of 9.8 goes to 10.
    val to = (from + delta).coerceIn(minZoom, maxZoom)
    // At a limit no animation is launched, and onZoomChange is not called.
    if (to == from) return
    stepJob.value = scope.launch {
        // A fresh Animatable starting at the current zoom lets a quick repeat step continue from
        // currentZoom instead of the cancelled step's target.
        Animatable(from).animateTo(
            to,
            tween(durationMillis = 100, easing = ZoomStepEasing),
        ) {
            currentOnZoomChange.value(value)
        }
    }
}

private fun stepDownAction(
    minZoom: Float,
    maxZoom: Float,
    scope: CoroutineScope,
    stepJob: MutableState<Job?>,
    currentZoom: State<Float>,
    currentOnZoomChange: State<(Float) -> Unit>,
) {
    step(minZoom, maxZoom, scope, stepJob, currentZoom, currentOnZoomChange, -CameraZoomBarDefaults.stepRatio)
}

private fun showLabelsAction(
    scope: CoroutineScope,
    labelsJob: MutableState<Job?>,
    labelsVisibility: Animatable<Float, AnimationVector1D>,
) {
    // This matches showLabels with visible set to true.
    labelsJob.value?.cancel()
    labelsJob.value = scope.launch {
        labelsVisibility.animateTo(
            1f,
            tween(durationMillis = 250, easing = ZoomLabelEasing),
        )
    }
}

private fun stepUpAction(
    minZoom: Float,
    maxZoom: Float,
    scope: CoroutineScope,
    stepJob: MutableState<Job?>,
    currentZoom: State<Float>,
    currentOnZoomChange: State<(Float) -> Unit>,
) {
    step(minZoom, maxZoom, scope, stepJob, currentZoom, currentOnZoomChange, CameraZoomBarDefaults.stepRatio)
}

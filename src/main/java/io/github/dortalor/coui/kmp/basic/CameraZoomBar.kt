/*
 * Draws a camera zoom control: a joystick that springs back to the middle, optional minus and plus
 * step buttons on either side, and optional value labels above, all turned into zoom values
 * reported through onZoomChange. The main composable owns the shared state. A velocity and a
 * zooming flag are set by a joystick drag or a button long press through startZooming and
 * stopZooming, and a frame-clock loop turns them into zoom steps. It also owns the bar dimming at
 * the limits and the label visibility. No zoom is stored here: each loop tick and each step
 * animation starts from the latest zoom passed in, so the caller must pass every reported value
 * back as zoom for motion to continue. Everything is drawn on Canvas with measured text, outlined
 * labels and vector-path suffix glyphs.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Timing, zoom-rate, icon-path and easing constants for the camera zoom bar.
private const val STANDARD_VALUE_TEXT = "2.5"

/**
 * Zoom at which the rate term in the tick formula reaches its full slope; at zoom 20 the factor is
 * 0.4795 + 0.0152 = 0.4947.
 */
private const val ZOOM_RATE_REFERENCE = 20.0f

/**
 * Length of one zoom step while zooming; frame time is collected and spent in 25 ms pieces, so the
 * rate does not depend on the frame rate.
 */
private const val ZOOM_TICK_MILLIS = 25L

private const val LABELS_TAP_HOLD_MILLIS = 1000L

/**
 * Used here for the bar dimming and the thumb text fades.
 */
internal val ZoomStandardEasing = CubicBezierEasing(0.33f, 0.0f, 0.67f, 1.0f)

/**
 * Used by showLabels for the 250 ms label fades.
 */
internal val ZoomLabelEasing = CubicBezierEasing(0.5f, 0.0f, 0.3f, 1.0f)

/**
 * Used for the thumb growth on press and the spring back of the joystick to the middle.
 */
private val ZoomMoveEaseEasing = CubicBezierEasing(0.3f, 0.0f, 0.1f, 1.0f)

private val ZoomStepEasing = CubicBezierEasing(0.0f, 0.0f, 0.1f, 1.0f)

/**
 * SVG path data for the large and small suffix glyphs, each as a fill shape and a rim outline;
 * rememberZoomSuffix parses them in 12x20 and 8x16 viewports.
 */
private const val ZOOM_SUFFIX_LARGE_FILL = "M2.325,6.19L1.191,7.325L4.867,11L1.191,14.675L2.325,15.81L6.001,12.134L9.676,15.81L10.811,14.676L7.135,11L10.811,7.324L9.676,6.19L6.001,9.866L2.325,6.19Z"

private const val ZOOM_SUFFIX_LARGE_RIM = "M0.724,7.325L2.325,5.724L6.001,9.399L9.676,5.724L11.277,7.324L7.602,11L11.277,14.676L9.676,16.277L6.001,12.601L2.325,16.276L0.724,14.675L4.4,11L0.724,7.325ZM4.866,11L1.191,14.675L2.325,15.81L6.001,12.134L9.676,15.81L10.81,14.676L7.135,11L10.811,7.324L9.676,6.19L6.001,9.866L2.325,6.19L1.191,7.325L4.866,11Z"

private const val ZOOM_SUFFIX_SMALL_FILL = "M1.592,5.748L0.746,6.594L3.15,8.998L0.746,11.402L1.594,12.25L3.998,9.846L6.401,12.249L7.247,11.403L4.844,9L7.249,6.595L6.401,5.747L3.996,8.152L1.592,5.748Z"

private const val ZOOM_SUFFIX_SMALL_RIM = "M0.213,6.594L1.592,5.215L3.996,7.618L6.401,5.213L7.782,6.595L5.377,9L7.78,11.403L6.401,12.782L3.998,10.379L1.594,12.783L0.212,11.402L2.617,8.998L0.213,6.594ZM3.15,8.998L0.746,11.402L1.594,12.25L3.998,9.846L6.401,12.249L7.247,11.403L4.844,9L7.249,6.595L6.401,5.747L3.996,8.152L1.592,5.748L0.746,6.594L3.15,8.998Z"

/**
 * Per-band alpha factors for the step button shadow, outermost band first; each one multiplies the
 * alpha of buttonShadowColor.
 */
private val ButtonShadowAlphas = floatArrayOf(0.016f, 0.015f, 0.033f, 0.067f)

/**
 * Minimum rate factor, applied even at minZoom so zooming can start from the bottom of the range.
 */
private const val ZOOM_RATE_BASE = 0.0152f

/**
 * Extra rate factor added linearly as zoom rises from minZoom toward ZOOM_RATE_REFERENCE, so steps
 * grow larger at higher zoom.
 */
private const val ZOOM_RATE_SLOPE = 0.4795f

@Composable
fun CameraZoomBar(
    zoom: Float,
    onZoomChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    minZoom: Float = CameraZoomBarDefaults.MinZoom,
    maxZoom: Float = CameraZoomBarDefaults.MaxZoom,
    showStepButtons: Boolean = true,
    showValueLabels: Boolean = true,
    colors: CameraZoomBarColors = CameraZoomBarDefaults.cameraZoomBarColors(),
) {
    // An empty or inverted range would also make the coerceIn calls below throw, so it is rejected
    // up front with an IllegalArgumentException.
    require(maxZoom > minZoom) { "CameraZoomBar needs maxZoom > minZoom" }
    val haptic = rememberCouiHaptic()
    val scope = rememberCoroutineScope()
    // The loop and the gesture lambdas outlive a single composition; these holders let them read
    // the latest zoom, callback and haptic without restarting.
    val currentZoom = rememberUpdatedState(zoom)
    val currentOnZoomChange = rememberUpdatedState(onZoomChange)
    val currentHaptic = rememberUpdatedState(haptic)
    // Signed zoom speed: negative zooms out. It is set by startZooming and the joystick drag, and
    // reset to 0 by stopZooming.
    val velocity = remember { mutableFloatStateOf(0f) }
    // Key of the zoom loop below; flipping it starts or cancels the loop.
    val zooming = remember { mutableStateOf(false) }
    // Opacity of the joystick: 1 normally, 0.5 while the zoom is held at a limit.
    val barAlpha = remember { Animatable(1f) }
    // Tracks whether the bar is dimmed, so dimBar is not launched again on every tick at a limit.
    val atLimit = remember { mutableStateOf(false) }
    // 0 means the labels are hidden and 1 means fully shown; they start hidden.
    val labelsVisibility = remember { Animatable(0f) }
    // Last label animation, cancelled whenever a new one starts, so a quick tap or drag always
    // wins.
    val labelsJob = remember { mutableStateOf<Job?>(null) }

    // While zooming, advance the zoom in fixed 25 ms steps driven by the
    // frame clock; each step grows with the current zoom.
    LaunchedEffect(zooming.value, minZoom, maxZoom) {
        // Setting zooming to false restarts this effect, which cancels the running loop and
        // returns here; stopping needs nothing more than the flag.
        if (!zooming.value) return@LaunchedEffect
        // Baseline frame time, so the first interval is measured from here and not from zero.
        var lastFrame = withFrameMillis { it }
        var accumulated = 0L
        while (true) {
            val now = withFrameMillis { it }
            // With 16 ms frames the total is 16, then 32: one step runs and 7 ms carries over to
            // the next frame.
            accumulated += now - lastFrame
            lastFrame = now
            if (accumulated >= ZOOM_TICK_MILLIS) {
                // Each batch starts from the caller's latest zoom, clamped in case it arrived out
                // of range.
                var next = currentZoom.value.coerceIn(minZoom, maxZoom)
                // Velocity is sampled once per frame, so every step in one batch uses the same
                // speed.
                val v = velocity.floatValue
                while (accumulated >= ZOOM_TICK_MILLIS) {
                    accumulated -= ZOOM_TICK_MILLIS
                    // before lets the limit check below fire only on the step that arrives at a
                    // limit, not on later steps that stay clamped there.
                    val before = next
                    // With minZoom 1 and velocity 5: at zoom 1 the step adds 1 × 0.0152, giving
                    // 1.0152. At zoom 10.5 it adds 9.5 / 19 × 0.4795 + 0.0152 = 0.25495, giving
                    // about 10.755. The result is then clamped to the range.
                    next = (v / 5f * ((next - minZoom) / (ZOOM_RATE_REFERENCE - minZoom) * ZOOM_RATE_SLOPE + ZOOM_RATE_BASE) + next)
                        .coerceIn(minZoom, maxZoom)
                    // A step that lands on a limit gives haptic feedback and dims the bar.
                    if (next == minZoom && before > minZoom ||
                        next == maxZoom && before < maxZoom
                    ) {
                        currentHaptic.value(CouiHapticEffect.Strength)
                        // The atLimit check keeps repeated limit hits from relaunching the dim
                        // animation.
                        if (!atLimit.value) dimBar(scope, atLimit, barAlpha, true)
                    }
                }
                // Moving away from the limit restores the bar.
                if (atLimit.value &&
                    (next > minZoom && next < maxZoom)
                ) {
                    // Checked after the whole batch, so only the final value of the frame decides
                    // whether the bar is restored.
                    dimBar(scope, atLimit, barAlpha, false)
                }
                // While clamped at a limit the value stops changing, so the caller is not called
                // again every frame.
                if (next != currentZoom.value) currentOnZoomChange.value(next)
            }
        }
    }
    // Holds the running step animation, so a new tap on either button cancels it and starts from
    // the current zoom.
    val stepJob = remember { mutableStateOf<Job?>(null) }

    // Recomputed from zoom on every composition and shared by the semantics, the labels and the
    // joystick thumb.
    val zoomText = CameraLensBarDefaults.formatZoomRatio(zoom)
    Column(
        modifier = modifier
            .width(IntrinsicSize.Max)
            .semantics {
                stateDescription = "${zoomText}×"
                // The current value is clamped into minZoom..maxZoom, because the caller's zoom
                // may lie outside the range.
                progressBarRangeInfo =
                    ProgressBarRangeInfo(zoom.coerceIn(minZoom, maxZoom), minZoom..maxZoom)
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showValueLabels) {
            // The labels overlap the bar by labelsOverlap, so only the rest is reserved.
            ZoomValueLabels(
                zoomText = zoomText,
                minText = CameraLensBarDefaults.formatZoomRatio(minZoom),
                maxText = CameraLensBarDefaults.formatZoomRatio(maxZoom),
                visibility = { labelsVisibility.value },
                colors = colors,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(CameraZoomBarDefaults.LabelsHeight - CameraZoomBarDefaults.LabelsOverlap),
            )
        }
        // The minus button, the joystick and the plus button sit left to right, centred
        // vertically.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (showStepButtons) {
                // Steps down to the next whole number below: zoom 2.3 goes to ceil 3 − 1 = 2, and
                // zoom 2.0 goes to 1, then clamped to the range.
                val stepDown: () -> Unit = {
                    stepJob.value?.cancel()
                    stepJob.value = scope.launch {
                        val target = (ceil(currentZoom.value) - 1f).coerceIn(minZoom, maxZoom)
                        // Uses the default spring and reports every frame value; cancelling
                        // stepJob stops it where it is.
                        animate(currentZoom.value, target) { value, _ ->
                            currentOnZoomChange.value(value)
                        }
                    }
                }
                // A long press zooms out steadily at the fixed hold speed until release.
                val stepDownStart: () -> Unit = {
                    startZooming(
                        minZoom, maxZoom, velocity, zooming, currentHaptic, currentZoom, scope,
                        atLimit, barAlpha, -CameraZoomBarDefaults.HoldVelocity,
                    )
                }
                val stepDownEnd: () -> Unit = {
                    stopZooming(zooming, velocity, atLimit, scope, barAlpha)
                }
                ZoomStepButton(
                    plus = false,
                    enabled = enabled,
                    onStep = stepDown,
                    onHoldStart = stepDownStart,
                    onHoldEnd = stepDownEnd,
                    colors = colors,
                )
            }
            // A drag shows the labels and drives zooming with the speed derived from the thumb
            // offset; release stops zooming and hides the labels. A tap only toggles the labels.
            ZoomJoystick(
                zoomText = zoomText,
                enabled = enabled,
                onDragStart = { speed ->
                    showLabels(scope, labelsJob, labelsVisibility, true)
                    startZooming(
                        minZoom, maxZoom, velocity, zooming, currentHaptic, currentZoom, scope,
                        atLimit, barAlpha, speed,
                    )
                },
                onDrag = { speed -> velocity.floatValue = speed },
                onDragEnd = {
                    stopZooming(zooming, velocity, atLimit, scope, barAlpha)
                    showLabels(scope, labelsJob, labelsVisibility, false)
                },
                onTap = {
                    labelsJob.value?.cancel()
                    labelsJob.value = scope.launch {
                        // The choice depends on the target, not the current value, so a second tap
                        // during a fade reverses it. This uses the default spring, not the 250 ms
                        // tween.
                        labelsVisibility.animateTo(if (labelsVisibility.targetValue > 0f) 0f else 1f)
                    }
                },
                barAlpha = { barAlpha.value },
                colors = colors,
                modifier = Modifier.padding(horizontal = CameraZoomBarDefaults.BarHorizontalMargin),
            )
            if (showStepButtons) {
                // Steps up to the next whole number above: zoom 2.3 goes to floor 2 + 1 = 3, and
                // zoom 3.0 goes to 4, then clamped to the range.
                val stepUp: () -> Unit = {
                    stepJob.value?.cancel()
                    stepJob.value = scope.launch {
                        val target = (floor(currentZoom.value) + 1f).coerceIn(minZoom, maxZoom)
                        animate(currentZoom.value, target) { value, _ ->
                            currentOnZoomChange.value(value)
                        }
                    }
                }
                // A long press zooms in steadily at the fixed hold speed until release.
                val stepUpStart: () -> Unit = {
                    startZooming(
                        minZoom, maxZoom, velocity, zooming, currentHaptic, currentZoom, scope,
                        atLimit, barAlpha, CameraZoomBarDefaults.HoldVelocity,
                    )
                }
                val stepUpEnd: () -> Unit = {
                    stopZooming(zooming, velocity, atLimit, scope, barAlpha)
                }
                ZoomStepButton(
                    plus = true,
                    enabled = enabled,
                    onStep = stepUp,
                    onHoldStart = stepUpStart,
                    onHoldEnd = stepUpEnd,
                    colors = colors,
                )
            }
        }
    }
}

// Fades the zoom labels in or out, replacing any label animation still running.
private fun showLabels(
    scope: CoroutineScope,
    labelsJob: MutableState<Job?>,
    labelsVisibility: Animatable<Float, AnimationVector1D>,
    visible: Boolean,
) {
    // The previous label animation is cancelled so only the latest show or hide request runs.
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
    // Set synchronously, before the animation starts, so the zoom loop sees the new state on its
    // next tick.
    atLimit.value = dim
    // A 180 ms fade to 0.5 or back to 1.
    scope.launch {
        barAlpha.animateTo(
            if (dim) 0.5f else 1f,
            tween(durationMillis = 180, easing = ZoomStandardEasing),
        )
    }
}

/**
 * Begins continuous zooming. Setting velocity and the zooming flag starts the loop in
 * CameraZoomBar. A haptic pulse plays on each start. The bar is dimmed at once if the zoom already
 * sits at the limit it is pushing toward; a speed of exactly 0 at either limit also dims it.
 */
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

/**
 * Ends continuous zooming. Clearing the flag cancels the loop by restarting its effect, velocity
 * goes back to 0, and a dimmed bar is brought back to full opacity.
 */
private fun stopZooming(
    zooming: MutableState<Boolean>,
    velocity: MutableFloatState,
    atLimit: MutableState<Boolean>,
    scope: CoroutineScope,
    barAlpha: Animatable<Float, AnimationVector1D>,
) {
    zooming.value = false
    velocity.floatValue = 0f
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
    stepJob.value?.cancel()
    val from = currentZoom.value
    val to = (from + delta).coerceIn(minZoom, maxZoom)
    if (to == from) return
    stepJob.value = scope.launch {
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
    step(minZoom, maxZoom, scope, stepJob, currentZoom, currentOnZoomChange, -CameraZoomBarDefaults.StepRatio)
}

private fun showLabelsAction(
    scope: CoroutineScope,
    labelsJob: MutableState<Job?>,
    labelsVisibility: Animatable<Float, AnimationVector1D>,
) {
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
    step(minZoom, maxZoom, scope, stepJob, currentZoom, currentOnZoomChange, CameraZoomBarDefaults.StepRatio)
}

/**
 * Draws the joystick bar and turns its gestures into drag start, speed, end and tap callbacks.
 * Gesture handling is delegated to ZoomJoystickPointerHandler, and drawing reads the animatables
 * shared with it.
 */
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

    val currentOnDragStart = rememberUpdatedState(onDragStart)
    val currentOnDrag = rememberUpdatedState(onDrag)
    val currentOnDragEnd = rememberUpdatedState(onDragEnd)
    val currentOnTap = rememberUpdatedState(onTap)

    // Thumb position along the bar from 0 to 1; 0.5 is the middle, where the bar rests.
    val progress = remember { Animatable(0.5f) }
    // True only while a drag is in progress; the thumb text is not drawn then.
    val dragging = remember { mutableStateOf(false) }
    // From 0 to 1; makes the thumb and line grow while pressed.
    val emphasis = remember { Animatable(0f) }
    // Opacity of the zoom text in the thumb; it fades out on drag and back in on release.
    val textAlpha = remember { Animatable(1f) }

    // Divide by the font scale so the thumb label keeps a fixed size regardless of system font settings
    val textStyle = remember(density) {
        TextStyle(
            fontSize = (CameraZoomBarDefaults.ThumbTextSize.value / density.fontScale).sp,
            fontWeight = FontWeight.Bold
        )
    }
    // Measured again only when the text or style changes, not on every draw.
    val textLayout = remember(zoomText, textStyle) { textMeasurer.measure(zoomText, textStyle) }
    val suffix = rememberZoomSuffix(large = false)

    // The alpha is read inside graphicsLayer, so dimming the bar changes only the layer and does
    // not recompose this composable.
    Canvas(
        modifier = modifier
            .size(CameraZoomBarDefaults.BarWidth, CameraZoomBarDefaults.BarHeight)
            .graphicsLayer { alpha = barAlpha() }
            .pointerInput(
                enabled,
                // Remembered, so a recomposition during a drag (the zoom text changes) keeps the
                // running gesture instead of restarting the handler.
                remember(enabled) { ZoomJoystickPointerHandler(
                    enabled = enabled,
                    scope = scope,
                    progress = progress,
                    dragging = dragging,
                    emphasis = emphasis,
                    currentOnDragEnd = currentOnDragEnd,
                    currentOnTap = currentOnTap,
                    textAlpha = textAlpha,
                    currentOnDragStart = currentOnDragStart,
                    currentOnDrag = currentOnDrag,
                ) },
            )
    ) {
        // The animatables themselves are passed in and read during drawing, so each animation
        // frame redraws without recomposing.
        drawZoomJoystick(
            dragEmphasis = emphasis,
            joystickValue = progress,
            colors = colors,
            contentAlpha = textAlpha,
            zoomText = textLayout,
            suffixPaths = suffix,
            isDraggingState = dragging,
        )
    }
}

/**
 * One joystick gesture: the thumb follows the finger (progressAt maps x to 0..1) and the speed
 * (speedOf) is reported while it is held off the middle; on release it springs back. A press that
 * never moves is a tap.
 */
internal suspend fun AwaitPointerEventScope.zoomJoystickGesture(
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    pad: Float,
    pointerInputScope: PointerInputScope,
    dragging: MutableState<Boolean>,
    emphasis: Animatable<Float, AnimationVector1D>,
    currentOnDragEnd: State<() -> Unit>,
    currentOnTap: State<() -> Unit>,
    textAlpha: Animatable<Float, AnimationVector1D>,
    currentOnDragStart: State<(Float) -> Unit>,
    currentOnDrag: State<(Float) -> Unit>,
    progressAt: (Float) -> Float,
    speedOf: (Float) -> Float,
) {
    // requireUnconsumed = false starts the gesture even if another handler already consumed the
    // down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    // The thumb grows on every press, before it is known whether the press is a tap or a drag.
    scope.launch { emphasis.animateTo(1f, tween(300, easing = ZoomMoveEaseEasing)) }
    // A local flag for this one gesture; the shared dragging state mirrors it for drawing.
    var isDragging = false
    // Last finger progress, used as the start of the spring back to the middle.
    var last = progress.value
    try {
        // The block runs for each movement of the pressed pointer and returns when it lifts.
        drag(down.id) { change ->
            last = progressAt(change.position.x)
            val newProgress = last
            // snapTo suspends and the drag callback does not, so the thumb update is launched in
            // the scope.
            scope.launch { progress.snapTo(newProgress) }
            // The first movement turns the press into a drag: the text fades out over 183 ms and
            // the start callback fires once, with the first speed.
            if (!isDragging) {
                isDragging = true
                dragging.value = true
                scope.launch { textAlpha.animateTo(0f, tween(183, easing = ZoomStandardEasing)) }
                currentOnDragStart.value(speedOf(newProgress))
            }
            currentOnDrag.value(speedOf(newProgress))
            // Consumed so that parent gesture handlers do not also act on the movement.
            change.consume()
        }
    } finally {
        // In finally, so the thumb shrinks and the gesture ends however the drag loop exits.
        scope.launch { emphasis.animateTo(0f, tween(300, easing = ZoomMoveEaseEasing)) }
        if (isDragging) {
            dragging.value = false
            // Starts from the last finger position before the end callback runs.
            returnToMiddle(scope, progress, textAlpha, last)
            currentOnDragEnd.value()
        } else {
            currentOnTap.value()
        }
    }
}

// Animates the joystick back to the middle and fades the zoom text back in.
private fun returnToMiddle(
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    textAlpha: Animatable<Float, AnimationVector1D>,
    from: Float,
) {
    // The farther from the middle, the longer the way back.
    val duration = (abs(from - 0.5f) / 0.5f * 334f).toInt() + 333
    // Going back from the end (1.0) takes 334 + 333 = 667 ms, from 0.75 it takes 167 + 333 = 500
    // ms, and from the middle 333 ms.
    scope.launch {
        // Snapping first means the animation starts from the last finger position even if a
        // launched snap from the drag has not run yet.
        progress.snapTo(from)
        progress.animateTo(0.5f, tween(durationMillis = duration, easing = ZoomMoveEaseEasing))
    }
    scope.launch {
        // The text is forced to fully transparent so the fade-in always starts from 0, even if the
        // drag fade-out has not finished.
        textAlpha.snapTo(0f)
        textAlpha.animateTo(1f, tween(durationMillis = 183, easing = ZoomStandardEasing))
    }
}

/**
 * Draws, in order, the highlight line from the centre to the thumb, the track segments on each
 * side, the thumb ring and, when not dragging, the zoom text with its suffix. Sizes blend between
 * rest and drag values using the emphasis animation.
 */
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
    val padding = CameraZoomBarDefaults.BarPadding.toPx()
    val dragging = dragEmphasis.value
    // At emphasis 0.5 the thumb is halfway between ThumbSize and DraggingThumbSize.
    val thumbWidth = lerpPx(CameraZoomBarDefaults.ThumbSize.toPx(), CameraZoomBarDefaults.DraggingThumbSize.toPx(), dragging)
    val lineWidth =
        lerpPx(CameraZoomBarDefaults.LineWidth.toPx(), CameraZoomBarDefaults.DraggingLineWidth.toPx(), dragging)
    // The ring's stroke is half the line width.
    val thumbBorder = lineWidth / 2f
    val drawCenter = frameWidth / 2f
    // The thumb moves across the inner width. With width 200, padding 10 and thumb 40: 0 puts the
    // centre at 30 (left edge at 10), 0.5 puts it at 100, and 1 puts it at 170 (right edge at
    // 190).
    val thumbCenter =
        joystickValue.value * (frameWidth - (padding * 2f) - thumbWidth) + padding + thumbWidth / 2f
    val halfThumb = thumbWidth / 2f

    // The line is drawn only when the thumb has left the centre entirely. In the example above the
    // threshold is 120; a thumb at 170 draws the line from 100 to its left edge at 150.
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

    // The radius is half the line height, so the track ends are fully rounded.
    val cornerRadius = CornerRadius(lineWidth / 2f, lineWidth / 2f)
    if (thumbCenter - halfThumb > padding) {
        // The left track runs from padding to half a line past the thumb's left edge, so its
        // rounded end sits under the ring.
        val trackSize = Size(thumbCenter - halfThumb + lineWidth / 2f - padding, lineWidth)
        val trackTopLeft = Offset(padding, center - lineWidth / 2f)
        // The shadow colour is drawn first and the track colour over the same rectangle.
        drawRoundRect(color = colors.trackShadowColor, topLeft = trackTopLeft, size = trackSize, cornerRadius = cornerRadius)
        drawRoundRect(color = colors.trackColor, topLeft = trackTopLeft, size = trackSize, cornerRadius = cornerRadius)
    }
    // The right track mirrors the left one, starting half a line inside the thumb's right edge.
    if (thumbCenter + halfThumb < frameWidth - padding) {
        val trackSize = Size(frameWidth - padding - (thumbCenter + halfThumb - lineWidth / 2f), lineWidth)
        val trackTopLeft = Offset(thumbCenter + halfThumb - lineWidth / 2f, center - lineWidth / 2f)
        drawRoundRect(color = colors.trackShadowColor, topLeft = trackTopLeft, size = trackSize, cornerRadius = cornerRadius)
        drawRoundRect(color = colors.trackColor, topLeft = trackTopLeft, size = trackSize, cornerRadius = cornerRadius)
    }

    // The stroke is centred on the radius, so the outer edge lands at (thumbWidth − border) / 2 +
    // border / 2 = thumbWidth / 2, the thumb's full size.
    drawCircle(
        color = colors.thumbColor,
        radius = (thumbWidth - thumbBorder) / 2f,
        center = Offset(thumbCenter, center),
        style = Stroke(width = thumbBorder),
    )

    // The text is skipped during a drag, and also once its alpha reaches 0 after a drag.
    if (!isDraggingState.value && contentAlpha.value > 0f) {
        val suffixSpacing = CameraZoomBarDefaults.ThumbSuffixSpacing.toPx()
        val suffixWidth = CameraZoomBarDefaults.SmallSuffixWidth.toPx()
        // The text and suffix are centred as one block on the thumb centre.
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

/**
 * A cross-shaped zoom step button: the minus form draws one horizontal bar, the plus form
 * adds the vertical one. A tap steps once; a long press starts holding.
 * Disabled, it takes no gestures.
 */
@Composable
private fun ZoomStepButton(
    plus: Boolean,
    enabled: Boolean,
    onStep: () -> Unit,
    onHoldStart: () -> Unit,
    onHoldEnd: () -> Unit,
    colors: CameraZoomBarColors,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Press feedback: the button fades to 0.4 while pressed.
    val buttonAlpha = remember { Animatable(1f) }
    // Gestures and the semantics may outlive the lambdas passed in, so they always call
    // through these up-to-date holders.
    val currentOnStep by rememberUpdatedState(onStep)
    val currentOnHoldStart by rememberUpdatedState(onHoldStart)
    val currentOnHoldEnd by rememberUpdatedState(onHoldEnd)
    Canvas(
        modifier
            .size(CameraZoomBarDefaults.ButtonSize)
            .graphicsLayer { alpha = buttonAlpha.value }
            .semantics {
                role = Role.Button
                // Accessibility services get a click only when enabled; it performs a single step.
                if (enabled) onClick { currentOnStep(); true }
            }
            .pointerInput(enabled) {
                // When disabled no gesture detector is installed; the enabled key restarts this
                // block when it changes.
                if (!enabled) return@pointerInput
                // Set by a long press so the release is known to end a hold and not a press.
                var holding = false
                // After a long press the tap callback is not called, so a hold never also steps
                // once.
                detectTapGestures(
                    onLongPress = {
                        holding = true
                        currentOnHoldStart()
                    },
                    onPress = {
                        scope.launch {
                            buttonAlpha.animateTo(0.4f)
                        }
                        tryAwaitRelease()
                        if (holding) {
                            // Reset so the next press starts as a plain press.
                            holding = false
                            currentOnHoldEnd()
                        }
                        scope.launch {
                            // Runs after any release or cancel, so the button always returns to
                            // full opacity.
                            buttonAlpha.animateTo(1f)
                        }
                    },
                    onTap = { currentOnStep() },
                )
            },
    ) {
        // The cross is centred in the button; its length and thickness come from the defaults.
        val center = Offset(size.width / 2f, size.height / 2f)
        val halfLength = CameraZoomBarDefaults.ButtonCrossLength.toPx() / 2f
        val halfWidth = CameraZoomBarDefaults.ButtonCrossWidth.toPx() / 2f
        val shadowStep = CameraZoomBarDefaults.ButtonShadowStep.toPx()
        // Faded shadow: stacked widened bars, darker toward the cross.
        ButtonShadowAlphas.forEachIndexed { index, bandAlpha ->
            val expand = shadowStep * (ButtonShadowAlphas.size - index)
            // The band's factor is multiplied into the colour's own alpha.
            val shadow = colors.buttonShadowColor.copy(
                alpha = colors.buttonShadowColor.alpha * bandAlpha,
            )
            // With four bands the first is grown by 4 steps at factor 0.016 and the last by 1 step
            // at 0.067; the bands overlap, so the areas near the cross add up darker.
            drawCrossBar(center, halfLength + expand, halfWidth + expand, true, shadow)
            if (plus) {
                drawCrossBar(center, halfLength + expand, halfWidth + expand, false, shadow)
            }
        }
        drawCrossBar(center, halfLength, halfWidth, true, colors.buttonIconColor)
        if (plus) {
            drawCrossBar(center, halfLength, halfWidth, false, colors.buttonIconColor)
        }
    }
}

/**
 * Draws one bar of the cross. Vertical bars swap length and thickness, so both orientations share
 * the same sizes.
 */
private fun DrawScope.drawCrossBar(
    center: Offset,
    halfLength: Float,
    halfWidth: Float,
    horizontal: Boolean,
    color: Color,
) {
    // Length runs along x for a horizontal bar and along y for a vertical one.
    val barHalfWidth = if (horizontal) halfLength else halfWidth
    val barHalfHeight = if (horizontal) halfWidth else halfLength
    // The corner radius equals half the thickness, so both ends are semicircles.
    drawRoundRect(
        color = color,
        topLeft = Offset(center.x - barHalfWidth, center.y - barHalfHeight),
        size = Size(barHalfWidth * 2f, barHalfHeight * 2f),
        cornerRadius = CornerRadius(halfWidth, halfWidth),
    )
}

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
    // Both text sizes are divided by the font scale, as for the thumb text, so the labels keep a
    // fixed size.
    val valueStyle = remember(density) {
        TextStyle(
            fontSize = (CameraZoomBarDefaults.ValueTextSize.value / density.fontScale).sp,
            fontWeight = FontWeight.Normal
        )
    }
    val minMaxStyle = remember(density) {
        TextStyle(
            fontSize = (CameraZoomBarDefaults.MinMaxTextSize.value / density.fontScale).sp,
            fontWeight = FontWeight.Normal
        )
    }
    val valueLayout = remember(zoomText, valueStyle) {
        textMeasurer.measure(zoomText, valueStyle)
    }
    // Width of a typical value, so the value/suffix group stays put while the text changes
    val standardValueWidth = remember(valueStyle) {
        textMeasurer.measure(STANDARD_VALUE_TEXT, valueStyle).size.width
    }
    val minLayout = remember(minText, minMaxStyle) {
        textMeasurer.measure(minText, minMaxStyle)
    }
    val maxLayout = remember(maxText, minMaxStyle) {
        textMeasurer.measure(maxText, minMaxStyle)
    }
    // Separate suffix paths for the large current value and the small min and max labels.
    val largeSuffix = rememberZoomSuffix(large = true)
    val thumbSuffix = rememberZoomSuffix(large = false)

    Canvas(modifier = modifier) {
        val visible = visibility()
        // Nothing is drawn while hidden.
        if (visible <= 0f) return@Canvas
        // Centred on the full LabelsHeight rather than on the canvas, which is shorter by
        // LabelsOverlap, so the lower part draws into the bar's area below.
        val centerY = CameraZoomBarDefaults.LabelsHeight.toPx() / 2f
        val centerX = size.width / 2f

        val valueSlotWidth = CameraZoomBarDefaults.ValueWidth.toPx()
        val suffixGap = CameraZoomBarDefaults.LargeSuffixSpacing.toPx()
        val largeSuffixWidth = CameraZoomBarDefaults.LargeSuffixWidth.toPx()
        // The suffix position is centerX + (standardValueWidth + gap − suffixWidth) / 2; the slot
        // width cancels out. With widths 30, 4 and 12 the suffix starts 11 px right of the centre.
        val suffixLeft = centerX - valueSlotWidth / 2f + (valueSlotWidth - largeSuffixWidth + standardValueWidth + suffixGap) / 2f
        withTransform({
            // The current value grows from half size to full size as the labels appear.
            val popScale = 0.5f + visible * 0.5f
            scale(scaleX = popScale, scaleY = popScale, pivot = androidx.compose.ui.geometry.Offset(centerX, centerY))
        }) {
            // The value text is right-aligned to the suffix, so a longer value grows to the left
            // and the suffix stays in place.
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

        val thumbGap = CameraZoomBarDefaults.ThumbSuffixSpacing.toPx()
        val thumbSuffixWidth = CameraZoomBarDefaults.SmallSuffixWidth.toPx()
        val minMaxMargin = CameraZoomBarDefaults.MinMaxMargin.toPx()
        // Width of the min label plus its small suffix; used to scale the group about its own
        // centre.
        val minGroupWidth = minLayout.size.width + thumbGap + thumbSuffixWidth
        // The min and max groups scale from 0 to full size with the visibility, about their own
        // centres.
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
        // The max group is aligned to the right edge, inset by the same margin as the min group.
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

// Draws the text twice: an outline stroke underneath, then the filled text on top.
private fun DrawScope.drawOutlinedText(
    layout: TextLayoutResult,
    topLeft: Offset,
    colors: CameraZoomBarColors,
    alpha: Float,
) {
    // The stroke is centred on the glyph outlines, so half of it shows outside the fill drawn next
    // as an outline.
    drawText(
        textLayoutResult = layout,
        color = colors.contentOutlineColor,
        topLeft = topLeft,
        alpha = alpha,
        drawStyle = Stroke(width = CameraZoomBarDefaults.TextOutlineWidth.toPx()),
    )
    // Drawn second, so the fill covers the inner half of the stroke.
    drawText(
        textLayoutResult = layout,
        color = colors.contentColor,
        topLeft = topLeft,
        alpha = alpha,
    )
}

// Builds the "x" suffix glyph paths, in a 12x20 (large) or 8x16 (small) viewport.
@Composable
private fun rememberZoomSuffix(large: Boolean): ZoomSuffixPaths = remember(large) {
    // Remembered per size, so each suffix is parsed once and reused across draws.
    val fill = PathParser()
        .parsePathString(
            if (large) {
                ZOOM_SUFFIX_LARGE_FILL
            } else {
                ZOOM_SUFFIX_SMALL_FILL
            }
        )
        .toPath()
    val rim = PathParser()
        .parsePathString(
            if (large) {
                ZOOM_SUFFIX_LARGE_RIM
            } else {
                ZOOM_SUFFIX_SMALL_RIM
            }
        )
        .toPath()
    // EvenOdd makes overlapping subpaths cut holes instead of filling solid.
    rim.fillType = PathFillType.EvenOdd
    fill.fillType = PathFillType.EvenOdd
    ZoomSuffixPaths(fill, rim)
}

// Scales the suffix viewport to the target size and draws it vertically centered on centerY.
private fun DrawScope.drawZoomSuffix(
    paths: ZoomSuffixPaths,
    large: Boolean,
    left: Float,
    centerY: Float,
    color: Color,
    alpha: Float,
) {
    // The target size in pixels comes from the defaults for the chosen size.
    val width = (if (large) CameraZoomBarDefaults.LargeSuffixWidth else CameraZoomBarDefaults.SmallSuffixWidth).toPx()
    val height = (if (large) CameraZoomBarDefaults.LargeSuffixHeight else CameraZoomBarDefaults.SmallSuffixHeight).toPx()
    // Must match the coordinate space of the path data chosen in rememberZoomSuffix.
    val viewportWidth = if (large) 12f else 8f
    val viewportHeight = if (large) 20f else 16f
    translate(left = left, top = centerY - height / 2f) {
        // Scales the viewport to the target size from its top-left corner; for example, a 12 px
        // wide large suffix uses scaleX 12 / 12 = 1.
        scale(scaleX = width / viewportWidth, scaleY = height / viewportHeight, pivot = Offset.Zero) {
            drawPath(paths.fill, color = color, alpha = alpha)
            // The rim is drawn over the fill in black at 30% of the given alpha, as a faint edge.
            drawPath(paths.rim, color = Color.Black, alpha = alpha * 0.3f)
        }
    }
}

/**
 * Linear blend: 0 gives start, 1 gives stop, and 0.5 between 20 and 30 gives 25. Fractions outside
 * 0..1 extrapolate.
 */
private fun lerpPx(start: Float, stop: Float, fraction: Float): Float = (stop - start) * fraction + start

/*
 * Draws a horizontal progress slider on a Canvas and reports new values through onValueChange,
 * while a separately animated visual value decides what is drawn. IntentSlider turns press, tap,
 * drag and fling gestures into values, and stores their bookkeeping in an IntentSliderState that
 * holds the width, drag origin, a pending animation spec, the fling job, and the enlarge, thumb,
 * gradient, loading and conic animations. reportValue leaves a spec on the state and then calls
 * onValueChange. When the caller passes the new value back, a snapshotFlow collector animates
 * visualValue with that spec, or snaps it if there is none. resolveIntentVisualState derives a
 * visual mode from the drag and playback state, and that mode drives the loading sweeps and the
 * conic light. IntentSliderTrack reads the state at draw time and paints, in order, the
 * background, the sweep or secondary progress, the progress or conic gradient, the thumb and the
 * shader light.
 */
package io.github.dortalor.coui.kmp.basic

import android.graphics.Shader
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.util.lerp
import io.github.dortalor.coui.kmp.effect.ConicLightMode
import io.github.dortalor.coui.kmp.effect.ConicLightShader
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.TouchMotionState
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlin.math.abs
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** 意图滑块，支持加载动画、加载中拖动回弹与锥形光效果。 */
@Composable
fun IntentSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showThumb: Boolean = false,
    followThumb: Boolean = false,
    followSystemTheme: Boolean = true,
    materialBackdrop: Boolean = true,
    conicLight: Boolean = false,
    loadingDragReturn: Boolean = false,
    holdToSpeedUp: Boolean = false,
    playbackState: IntentSliderPlaybackState = IntentSliderPlaybackState.Idle,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    secondaryValue: Float? = null,
    onValueChangeFinished: (() -> Unit)? = null,
    onLoadingDragReturnComplete: (() -> Unit)? = null,
    onDragHorizontalOffsetChange: ((Float) -> Unit)? = null,
    size: IntentSliderSize = IntentSliderSize.Default,
    horizontalPadding: Dp = IntentSliderDefaults.horizontalPadding,
    colors: IntentSliderColors = if (followSystemTheme) {
        IntentSliderDefaults.intentSliderColors()
    } else {
        IntentSliderDefaults.fixedColors()
    },
    hapticEffect: SliderDefaults.SliderHapticEffect = SliderDefaults.SliderHapticEffect.Step
) {
    // Fails with IllegalArgumentException unless start is strictly below end. This also keeps the
    // divisions in newValueToFraction and fractionToValue off a zero-width range.
    require(valueRange.start < valueRange.endInclusive) { "valueRange start should be less than end" }
    val density = LocalDensity.current
    val couiHaptic = rememberCouiHaptic()
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val scope = rememberCoroutineScope()
    val onValueChangeState = rememberUpdatedState(onValueChange)
    val onValueChangeFinishedState = rememberUpdatedState(onValueChangeFinished)
    val onLoadingDragReturnCompleteState = rememberUpdatedState(onLoadingDragReturnComplete)
    // Out-of-range input is clamped before any use. For example, 1.5 in 0..1 becomes 1 and -0.2
    // becomes 0.
    val currentValue = value.coerceIn(valueRange.start, valueRange.endInclusive)
    // The state is keyed on the scope, so currentValue only seeds the first creation. Later values
    // reach the state only through the snapshotFlow collector further down.
    val state = remember(scope) { IntentSliderState(scope, currentValue) }
    val feedback = remember { SeekBarFeedbackState() }
    // Only the horizontal translation of this motion state is consumed here: by graphicsLayer on
    // the root modifier and by the offset callback.
    val touchMotion = remember { TouchMotionState().apply { deformEnabled = false } }

    // Turning the slider off animates any leftover touch translation back to 0, because the
    // gesture modifier that would release it is removed.
    LaunchedEffect(enabled) {
        if (!enabled) {
            touchMotion.translationX.animateTo(0f)
        }
    }

    val onOffsetChangeState = rememberUpdatedState(onDragHorizontalOffsetChange)
    // Keyed on whether a callback exists, so the collector starts or stops when the callback
    // appears or goes away. The callback itself is read through the updated state, so swapping
    // lambdas does not restart it.
    val reportsOffset = onDragHorizontalOffsetChange != null
    LaunchedEffect(touchMotion, reportsOffset) {
        if (reportsOffset) {
            // snapshotFlow emits the current translation once on collection, and drop(1) skips it
            // so the callback only sees changes.
            snapshotFlow { touchMotion.translationX.value }
                .drop(1)
                .collect { onOffsetChangeState.value?.invoke(it) }
        }
    }

    val trackHeightPx = with(density) { size.trackHeight.toPx() }
    val maxTrackHeightPx = with(density) { size.maxTrackHeight.toPx() }
    val thumbRadiusPx = with(density) { size.thumbRadius.toPx() }
    val thumbMaxRadiusPx = with(density) { size.thumbMaxRadius.toPx() }
    val paddingPx = with(density) { horizontalPadding.toPx() }
    // This is the enlarge fraction that adds IntentMinEnlargeHeight to the track. For a 4dp track
    // with an 8dp maximum it is 2 / 4 = 0.5. When the maximum is not above the track height, 0
    // avoids a zero or negative divisor.
    val minEnlargeTarget = if (maxTrackHeightPx <= trackHeightPx) {
        0f
    } else {
        (with(density) { IntentMinEnlargeHeight.toPx() } /
            (maxTrackHeightPx - trackHeightPx)).coerceIn(0f, 1f)
    }
    // Both keys below restart their effects whenever a press or drag begins or ends, and
    // LaunchedEffect cancels the previous run first.
    val isPressedOrDragging = state.isPressed || state.isDragging
    LaunchedEffect(isPressedOrDragging) {
        state.updateEnlarge(isPressedOrDragging, minEnlargeTarget)
    }

    val isPaused = playbackState == IntentSliderPlaybackState.Paused
    // The thumb animation is relaunched when touch, pause, visibility or either radius changes, so
    // a radius change in the size also animates.
    LaunchedEffect(
        isPressedOrDragging,
        isPaused,
        showThumb,
        thumbRadiusPx,
        thumbMaxRadiusPx
    ) {
        state.animateThumb(
            touched = isPressedOrDragging,
            paused = isPaused,
            showThumb = showThumb,
            restRadius = thumbRadiusPx,
            maxRadius = thumbMaxRadiusPx
        )
    }

    // Conic light is honoured only with fixed colors. When the system theme is followed, it stays
    // off whatever conicLight says.
    val hasConicLight = conicLight && !followSystemTheme
    // The second argument merges dragging during the initial load with the return animation that
    // follows it, so both show as the dragging-during-loading case.
    val visualState = resolveIntentVisualState(
        state.isDragging,
        state.draggingDuringLoading || state.loadingReturning,
        holdToSpeedUp && hasConicLight,
        playbackState
    )
    // Forwards every visual mode change to the loading animations that the track reads as initial,
    // buffering and initialTailActive.
    LaunchedEffect(visualState) {
        state.loading.onVisualStateChanged(visualState)
    }

    // Only the two cone-light modes light the shader; Static and both loading modes map to Off.
    val conicTarget = if (hasConicLight) {
        when (visualState) {
            IntentVisualState.PlayingConeLight -> ConicLightMode.Playing
            IntentVisualState.DraggingConeLight -> ConicLightMode.Dragging
            else -> ConicLightMode.Off
        }
    } else {
        ConicLightMode.Off
    }
    // The per-size width and height parameters below are handed to the conic transition each time
    // the target changes.
    LaunchedEffect(hasConicLight, conicTarget) {
        if (hasConicLight) {
            state.conic.transitionTo(
                conicTarget,
                getConicPlayW0(size),
                getConicDragW0(size),
                getConicDragHeight(size)
            )
        } else {
            state.conic.resetToOff()
        }
    }
    // Stays null where runtime shaders are not supported or conic light is off. A null shader
    // skips the light pass in IntentSliderTrack entirely.
    val conicShader = remember(hasConicLight) {
        if (hasConicLight && isRuntimeShaderSupported()) {
            RuntimeShader(ConicLightShader.source)
        } else {
            null
        }
    }

    val isPlaying = playbackState == IntentSliderPlaybackState.Playing
    // The white progress-end gradient fades in only while playing or dragging with conic light,
    // and fades out otherwise.
    val shouldShowGradient = hasConicLight && (isPlaying || state.isDragging)
    LaunchedEffect(shouldShowGradient) {
        state.gradientAlpha.animateTo(
            if (shouldShowGradient) 1f else 0f,
            IntentGradientAlphaAnimationSpec
        )
    }

    // A backdrop is used only with fixed colors and materialBackdrop. When one exists, the track
    // is told not to paint its own background.
    val materialProvider = if (!followSystemTheme && materialBackdrop) {
        LocalMaterialBackdrop.current
    } else {
        null
    }
    val backdropModifier = materialProvider?.let { provider ->
        remember(provider) {
            provider.materialBackdrop(
                spec = IntentSliderDefaults.backdropSpec,
                shape = CircleShape
            )
        }
    }

    // The gesture lambdas are created once, inside pointerInput(Unit) and rememberDraggableState.
    // Reading parameters through these holders lets them see the latest values rather than those
    // captured at first composition.
    val currentValueState = rememberUpdatedState(currentValue)
    val currentValueRangeState = rememberUpdatedState(valueRange)
    val currentRtlState = rememberUpdatedState(isRtl)
    val currentFollowThumbState = rememberUpdatedState(followThumb)
    val currentPaddingState = rememberUpdatedState(paddingPx)
    val currentHapticEffectState = rememberUpdatedState(hapticEffect)
    val currentLoadingDragReturnState = rememberUpdatedState(loadingDragReturn)
    val currentPlaybackState = rememberUpdatedState(playbackState)

    // 外部数值变化时，按手势留下的动画规格过渡，没有规格则直接跳到目标值
    LaunchedEffect(state) {
        snapshotFlow { currentValueState.value }.collect { newValue ->
            val spec = state.pendingSpec
            state.pendingSpec = null
            // Each update runs in its own child coroutine, so collect is not held while an
            // animation runs and the next value is picked up at once.
            launch {
                if (spec != null) {
                    state.visualValue.animateTo(newValue, spec)
                } else {
                    state.visualValue.snapTo(newValue)
                }
            }
        }
    }

    // Takes the largest of the enlarged track height, the thumb's largest diameter when the thumb
    // is shown, and the default minimum. A 10dp maximum thumb radius, for example, asks for at
    // least 20dp.
    val minHeight = max(
        max(
            size.maxTrackHeight,
            if (showThumb) size.thumbMaxRadius * 2 else 0.dp
        ),
        IntentSliderDefaults.minHeight
    )

    // snapshotFlow emits only when the value changes. If the new value equals the current one, the
    // spec is cleared instead of stored, so it cannot linger and animate some later unrelated
    // update. Haptic feedback fires only while a drag is active, with no sections.
    val reportValue: (Float, AnimationSpec<Float>) -> Unit = { newValue, spec ->
        state.pendingSpec = if (newValue == currentValueState.value) null else spec
        onValueChangeState.value(newValue)
        if (state.isDragging) {
            feedback.perform(
                fraction = newValueToFraction(newValue, currentValueRangeState.value),
                sections = 0,
                dragging = true,
                effect = currentHapticEffectState.value,
                haptic = couiHaptic
            )
        }
    }

    // Linear map from fraction to value, with the fraction clamped first. In 0..100, 0.25 gives 25
    // and 1.3 gives 100.
    val fractionToValue: (Float) -> Float = { fraction ->
        val range = currentValueRangeState.value
        val normalized = fraction.coerceIn(0f, 1f)
        range.start + normalized * (range.endInclusive - range.start)
    }

    // Maps a touch x inside the padded track to a fraction. With width 332 and padding 16, the
    // usable width is 300, and x = 91 gives (91 - 16) / 300 = 0.25, or 0.75 in RTL. Before layout,
    // when the usable width is not positive, it returns 0.
    val positionToFraction: (Float) -> Float = { x ->
        val padding = currentPaddingState.value
        val width = state.width - padding * 2
        if (width <= 0f) {
            0f
        } else {
            val rawFraction = ((x - padding) / width).coerceIn(0f, 1f)
            if (currentRtlState.value) 1f - rawFraction else rawFraction
        }
    }

    val clickSpec = IntentClickAnimationSpec
    val followHandSpec = IntentFollowHandAnimationSpec

    // A disabled slider gets no gesture handling at all, and the semantics block below also omits
    // setProgress.
    val gestureModifier = if (enabled) {
        Modifier
            .pointerInput(Unit) {
                // On press, any loading return is stopped and an active fling is ended. On move,
                // positions feed the velocity tracker and the touch motion. On release, the press
                // ends, the tracked velocity goes to the touch motion, and a non-null tap position
                // sets the value.
                detectSliderPress(
                    orientation = Orientation.Horizontal,
                    onPress = { position, timestamp ->
                        state.cancelLoadingReturn()
                        if (currentLoadingDragReturnState.value &&
                            currentPlaybackState.value == IntentSliderPlaybackState.LoadingInitial
                        ) {
                            // Marks a drag that begins during the initial load. The visual state
                            // then shows Static, and drag stop sends the value back to the range
                            // start.
                            state.draggingDuringLoading = true
                        }
                        if (state.stopFling()) {
                            // The fling coroutine calls onValueChangeFinished only after its decay
                            // returns. When stopFling reports true here, the call is made in its
                            // place so the gesture still ends with one finish callback.
                            onValueChangeFinishedState.value?.invoke()
                        }
                        state.press(position, timestamp)
                        touchMotion.down(this, position)
                    },
                    onMove = { position, timestamp ->
                        state.velocityTracker.addPosition(timestamp, position)
                        touchMotion.move(this, position, scope)
                    },
                    onRelease = { tapPosition ->
                        state.isPressed = false
                        if (!state.isDragging) {
                            // A plain tap never reaches onDragStopped, so the loading-drag flag
                            // must be cleared here or it would stay set.
                            state.draggingDuringLoading = false
                        }
                        val velocity = state.velocityTracker.calculateVelocity()
                        touchMotion.release(this, velocity.x, velocity.y, scope)
                        tapPosition?.let {
                            // A tap moves to the tapped position using the slower click spring,
                            // and the finish callback follows only after the change is reported.
                            reportValue(
                                fractionToValue(positionToFraction(it.x)),
                                clickSpec
                            )
                            onValueChangeFinishedState.value?.invoke()
                        }
                    }
                )
            }
            .draggable(
                state = rememberDraggableState { delta ->
                    state.dragDelta += delta
                    // In follow-thumb mode the finger position itself is mapped: drag start x plus
                    // the accumulated delta. Otherwise the delta moves the value relative to where
                    // the drag began, so grabbing anywhere does not jump.
                    val target = if (currentFollowThumbState.value) {
                        fractionToValue(positionToFraction(state.dragStartX + state.dragDelta))
                    } else {
                        // Floored at 1 to avoid dividing by zero before layout. With a usable
                        // width of 300, a delta of 60 adds 0.2, so a start fraction of 0.5 becomes
                        // 0.7, or 0.3 in RTL.
                        val width = (state.width - currentPaddingState.value * 2).coerceAtLeast(1f)
                        val rawDelta = state.dragDelta / width
                        fractionToValue(
                            state.dragStartFraction + if (currentRtlState.value) -rawDelta else rawDelta
                        )
                    }
                    // Each drag step reports with the stiff follow-hand spring, and because
                    // isDragging is true it also triggers haptic feedback.
                    reportValue(target, followHandSpec)
                },
                orientation = Orientation.Horizontal,
                onDragStarted = { startPoint ->
                    state.isDragging = true
                    state.dragStartX = startPoint.x
                    state.dragDelta = 0f
                    state.dragStartFraction =
                        newValueToFraction(currentValueState.value, currentValueRangeState.value)
                    feedback.reset(
                        newValueToFraction(currentValueState.value, currentValueRangeState.value),
                        0
                    )
                    if (currentFollowThumbState.value) {
                        // In follow-thumb mode the value jumps to the finger as soon as the drag
                        // is recognised, before any delta arrives.
                        reportValue(
                            fractionToValue(positionToFraction(startPoint.x)),
                            followHandSpec
                        )
                    }
                },
                onDragStopped = { velocity ->
                    state.isDragging = false
                    val usableWidth = state.width - currentPaddingState.value * 2
                    if (state.draggingDuringLoading) {
                        // A drag made during the initial load does not fling. It finishes and then
                        // hands over to the state's loading return toward the range start.
                        state.draggingDuringLoading = false
                        onValueChangeFinishedState.value?.invoke()
                        val rangeStart = currentValueRangeState.value.start
                        // The current value is passed as a lambda so the return reads it live.
                        // alreadyAtStart lets the return know no move is needed.
                        state.startLoadingReturn(
                            start = rangeStart,
                            alreadyAtStart = currentValueState.value <= rangeStart,
                            latestValue = { currentValueState.value },
                            onReturn = {
                                state.pendingSpec = null
                                onValueChangeState.value(rangeStart)
                            },
                            onComplete = { onLoadingDragReturnCompleteState.value?.invoke() }
                        )
                    } else if (
                        usableWidth > 0f &&
                        abs(velocity) >= INTENT_FLING_MIN_VELOCITY
                    ) {
                        // 松手后按速度继续惯性滑动
                        state.flingJob = scope.launch {
                            // The fling starts from the value at release time, converted to a
                            // fraction of the range.
                            val startFraction = newValueToFraction(
                                currentValueState.value,
                                currentValueRangeState.value
                            )
                            // The release velocity is limited to ±8000 pixels per second so a hard
                            // flick cannot throw far past the ends.
                            val initialVelocity =
                                velocity.coerceIn(-INTENT_FLING_MAX_VELOCITY, INTENT_FLING_MAX_VELOCITY)
                            // The decay starts at 0 pixels, so value is the distance travelled.
                            // That distance divided by the usable width becomes a fraction offset:
                            // with a width of 300, 150 pixels adds 0.5, or subtracts it in RTL.
                            AnimationState(initialValue = 0f, initialVelocity = initialVelocity)
                                .animateDecay(exponentialDecay()) {
                                    val travel = value / usableWidth
                                    val fraction =
                                        startFraction + if (currentRtlState.value) -travel else travel
                                    reportValue(fractionToValue(fraction), followHandSpec)
                                    // The decay stops as soon as the fraction reaches either end.
                                    // fractionToValue has already clamped the reported value to
                                    // the range.
                                    if (fraction <= 0f || fraction >= 1f) {
                                        cancelAnimation()
                                    }
                                }
                            // Runs when the decay ends naturally or through cancelAnimation, but
                            // not when the job itself is cancelled, which is the case onPress
                            // covers.
                            onValueChangeFinishedState.value?.invoke()
                        }
                    } else {
                        // A release slower than 100 pixels per second, or one with no usable
                        // width, finishes immediately without inertia.
                        onValueChangeFinishedState.value?.invoke()
                    }
                }
            )
    } else {
        Modifier
    }

    // graphicsLayer comes first, so the touch translation also moves the caller's modifier. Size
    // is recorded after the minimum height applies, and gestures sit inside that sized area.
    val semanticsModifier = Modifier
        .graphicsLayer { translationX = touchMotion.translationX.value }
        .then(modifier)
        .heightIn(min = minHeight)
        .onSizeChanged { newSize ->
            state.width = newSize.width.toFloat()
            // The touch motion receives the full measured size, padding included, unlike the
            // padded width used for value mapping.
            touchMotion.width = newSize.width.toFloat()
            touchMotion.height = newSize.height.toFloat()
        }
        .then(gestureModifier)
        .semantics {
            // A step count of 0 reports a continuous range to accessibility services.
            progressBarRangeInfo =
                ProgressBarRangeInfo(currentValue, valueRange.start..valueRange.endInclusive, 0)
            if (enabled) {
                // An accessibility request calls onValueChange directly with a clamped target,
                // bypassing reportValue, so it stores no new spec and gives no haptic feedback.
                setProgress { targetValue ->
                    onValueChangeState.value(targetValue.coerceIn(valueRange.start, valueRange.endInclusive))
                    true
                }
            }
        }

    Box(
        modifier = semanticsModifier,
        contentAlignment = Alignment.Center
    ) {
        // The backdrop box is sized at layout time to the current enlarged track height and the
        // padded full width, so it grows with the track rather than the whole slider.
        backdropModifier?.let { backdrop ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding)
                    .layout { measurable, constraints ->
                        val enlarge = state.enlarge.value
                        // Interpolates between the resting and maximum track heights. A 4px track,
                        // an 8px maximum and an enlarge of 0.5 give 6, and toInt truncates
                        // fractions.
                        val backgroundHeight =
                            lerp(trackHeightPx, maxTrackHeightPx, enlarge).toInt()
                        val backgroundWidth = constraints.maxWidth
                        val placeable = measurable.measure(
                            Constraints.fixed(backgroundWidth, backgroundHeight)
                        )
                        layout(backgroundWidth, backgroundHeight) {
                            placeable.place(0, 0)
                        }
                    }
                    .then(backdrop)
            )
        }

        // The track fills the width at the minimum height and centres its bar vertically within
        // it.
        IntentSliderTrack(
            state = state,
            valueRange = valueRange,
            secondaryValue = secondaryValue,
            colors = colors,
            visualState = visualState,
            drawBackground = backdropModifier == null,
            enabled = enabled,
            isRtl = isRtl,
            isPlaying = isPlaying,
            hasConicLight = hasConicLight,
            conicShader = conicShader,
            trackHeightPx = trackHeightPx,
            maxTrackHeightPx = maxTrackHeightPx,
            paddingPx = paddingPx,
            modifier = Modifier
                .fillMaxWidth()
                .height(minHeight)
        )
    }
}

/**
 * Checks run in priority order. Dragging while Playing or LoadingBuffering shows the dragging
 * cone. Dragging during the initial load shows Static. Hold-to-speed-up while Playing also shows
 * the dragging cone. Anything else follows the playback state, so a drag while Paused ends up
 * Static.
 */
private fun resolveIntentVisualState(
    isDragging: Boolean,
    dragDuringLoading: Boolean,
    holdToSpeedUp: Boolean,
    playbackState: IntentSliderPlaybackState
): IntentVisualState = when {
    isDragging && (
        playbackState == IntentSliderPlaybackState.Playing ||
            playbackState == IntentSliderPlaybackState.LoadingBuffering
        ) -> IntentVisualState.DraggingConeLight
    dragDuringLoading -> IntentVisualState.Static
    holdToSpeedUp && playbackState == IntentSliderPlaybackState.Playing ->
        IntentVisualState.DraggingConeLight
    else -> when (playbackState) {
        IntentSliderPlaybackState.Idle,
        IntentSliderPlaybackState.Paused -> IntentVisualState.Static
        IntentSliderPlaybackState.LoadingInitial -> IntentVisualState.LoadingFull
        IntentSliderPlaybackState.Playing -> IntentVisualState.PlayingConeLight
        IntentSliderPlaybackState.LoadingBuffering -> IntentVisualState.LoadingPartial
    }
}

/**
 * Normalised position of a value within the range, clamped to 0..1. In 10..20, 12.5 gives 0.25 and
 * 25 gives 1.
 */
private fun newValueToFraction(
    value: Float,
    range: ClosedFloatingPointRange<Float>
): Float {
    return ((value - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f)
}

/**
 * Size-specific parameters handed to the conic light transition for the playing mode.
 */
private fun getConicPlayW0(size: IntentSliderSize): Float = when (size) {
    IntentSliderSize.Default -> 0.008f
    IntentSliderSize.Small -> 0.002f
    IntentSliderSize.Large -> 0.012f
}

/**
 * The dragging-mode parameters are shared by Small and Large, and only Default differs.
 */
private fun getConicDragW0(size: IntentSliderSize): Float =
    if (size == IntentSliderSize.Default) 0.014f else 0.03f

private fun getConicDragHeight(size: IntentSliderSize): Float =
    if (size == IntentSliderSize.Default) 0.2f else 0.4f

/**
 * Built over a unit width from x 0 to 1, transparent at both ends and peaking in the middle.
 * drawUnitGradient scales it to any length, so one shader serves every width.
 */
private fun loadingSweepShader(): Shader = LinearGradientShader(
    from = Offset.Zero,
    to = Offset(1f, 0f),
    colors = listOf(
        Color.White.copy(alpha = 0f),
        Color.White.copy(alpha = LOADING_GRADIENT_MID_ALPHA),
        Color.White.copy(alpha = 0f)
    ),
    colorStops = listOf(0f, 0.5f, 1f)
)

/**
 * Also built over a unit width. The opaque end lands on the progress end, placed at the right in
 * LTR and at the left in RTL, because the track draws it ending at or starting from progressEndX.
 */
private fun conicGradientShader(
    isRtl: Boolean
): Shader {
    val transparent = Color.White.copy(alpha = 0f)
    val colors = if (isRtl) {
        listOf(Color.White, transparent)
    } else {
        listOf(transparent, Color.White)
    }
    return LinearGradientShader(
        from = Offset.Zero,
        to = Offset(1f, 0f),
        colors = colors
    )
}

/**
 * Paints the slider from state values read inside the draw block, so animation frames redraw it
 * without passing new parameters.
 */
@Composable
private fun IntentSliderTrack(
    state: IntentSliderState,
    valueRange: ClosedFloatingPointRange<Float>,
    secondaryValue: Float?,
    colors: IntentSliderColors,
    visualState: IntentVisualState,
    drawBackground: Boolean,
    enabled: Boolean,
    isRtl: Boolean,
    isPlaying: Boolean,
    hasConicLight: Boolean,
    conicShader: RuntimeShader?,
    trackHeightPx: Float,
    maxTrackHeightPx: Float,
    paddingPx: Float,
    modifier: Modifier = Modifier
) {
    // One path is reused on every draw and reset before rebuilding, which avoids allocating a path
    // per frame.
    val clip = remember { Path() }
    val loadingSweep = remember { FixedShaderBrush(loadingSweepShader()) }
    // Rebuilt only when the direction flips, because the direction decides which end of the
    // gradient is opaque.
    val conicGradient = remember(isRtl) { FixedShaderBrush(conicGradientShader(isRtl)) }
    Canvas(modifier = modifier) {
        val startX = paddingPx
        val endX = size.width - paddingPx
        val usableWidth = endX - startX
        // Nothing is drawn when the padding leaves no width, which also prevents the divisions by
        // usableWidth below.
        if (usableWidth <= 0f) return@Canvas

        val enlarge = state.enlarge.value
        val height = lerp(trackHeightPx, maxTrackHeightPx, enlarge)
        val cornerRadius = height / 2f
        // The bar is centred vertically, and its corner radius of half its height gives fully
        // rounded ends.
        val top = size.height / 2f - height / 2f
        val bottom = top + height
        val radius = CornerRadius(cornerRadius, cornerRadius)

        if (drawBackground) {
            drawRoundRect(
                color = colors.backgroundColor,
                topLeft = Offset(startX, top),
                size = Size(usableWidth, height),
                cornerRadius = radius
            )
        }

        // The loading sweep is 60% of the usable width. With 300 that is 180.
        val gradientWidth = usableWidth * LOADING_GRADIENT_LENGTH_RATIO
        val progress = newValueToFraction(state.visualValue.value, valueRange)
        val progressWidth = usableWidth * progress
        // The thumb and the progress edge sit here. With startX 16, usable 300 and progress 0.25,
        // that is 91 in LTR, or 316 - 75 = 241 in RTL.
        val progressEndX = if (isRtl) {
            endX - progressWidth
        } else {
            startX + progressWidth
        }

        // As the initial-load animation goes from 0 to 1, the sweep travels usable + sweep width.
        // It goes from wholly before the start to wholly past the far end. With usable 300, sweep
        // 180 and initial 0.5 in LTR, the start is 16 - 180 + 240 = 76.
        fun DrawScope.drawInitialGradient() {
            val currentGradientWidth = usableWidth * LOADING_GRADIENT_LENGTH_RATIO
            val initialProgress = state.loading.initial.value.coerceIn(0f, 1f)
            val gradientStart = if (isRtl) {
                endX - initialProgress * (usableWidth + currentGradientWidth)
            } else {
                startX - currentGradientWidth + initialProgress * (
                    usableWidth + currentGradientWidth
                    )
            }
            drawUnitGradient(
                brush = loadingSweep,
                start = gradientStart,
                length = currentGradientWidth,
                top = top,
                height = height,
                radius = cornerRadius
            )
        }

        // The rounded track outline used to clip every layer, so sweeps that extend past the ends
        // are cut at the rounded corners.
        clip.reset()
        clip.addRoundRect(
            RoundRect(left = startX, top = top, right = endX, bottom = bottom, cornerRadius = radius)
        )

        // During the initial load only the full-width sweep is drawn: no progress, secondary bar
        // or thumb.
        if (visualState == IntentVisualState.LoadingFull) {
            clipPath(clip, clipOp = ClipOp.Intersect) {
                drawInitialGradient()
            }
        } else {
            clipPath(clip, clipOp = ClipOp.Intersect) {
                if (visualState == IntentVisualState.LoadingPartial) {
                    // One cycle moves the sweep from its trailing edge touching the progress end
                    // to its leading edge reaching the far track end. At offset 0, start is
                    // progressEndX - gradientWidth in LTR and progressEndX in RTL. With usable
                    // 300, progress 100 and gradient 180, the cycle is 380.
                    val cycle = usableWidth - progressWidth + gradientWidth
                    // Maps the buffering animation onto one cycle. Halfway through the 380 cycle
                    // above, the offset is 190.
                    val offset = state.loading.buffering.value.coerceIn(0f, 1f) * cycle
                    val gradientStart = if (isRtl) {
                        progressEndX - offset
                    } else {
                        progressEndX + offset - gradientWidth
                    }
                    drawUnitGradient(
                        brush = loadingSweep,
                        start = gradientStart,
                        length = gradientWidth,
                        top = top,
                        height = height,
                        radius = cornerRadius
                    )
                } else if (secondaryValue != null) {
                    // The secondary bar is skipped while buffering, because the sweep occupies
                    // that space.
                    val secondaryProgress = newValueToFraction(secondaryValue, valueRange)
                    if (secondaryProgress > 0f) {
                        val secondaryWidth = usableWidth * secondaryProgress
                        drawRoundRect(
                            color = colors.secondaryProgressColor,
                            topLeft = Offset(
                                if (isRtl) endX - secondaryWidth else startX,
                                top
                            ),
                            size = Size(secondaryWidth, height),
                            cornerRadius = radius
                        )
                    }
                }

                // With conic light, the progress is filled with the light color. A white gradient
                // ending at the progress edge is then laid over it.
                if (hasConicLight) {
                    if (progress > 0f) {
                        drawRoundRect(
                            color = colors.conicLightColor,
                            topLeft = Offset(
                                if (isRtl) endX - progressWidth else startX,
                                top
                            ),
                            size = Size(progressWidth, height),
                            cornerRadius = radius
                        )
                    }
                    // While playing past 20% progress, the gradient is a fifth of the width, 60
                    // for 300. While dragging past 10%, it is a tenth. Below those points it spans
                    // the whole progress.
                    val targetGradientWidth = if (isPlaying) {
                        if (progress > CONIC_GRADIENT_PLAY_THRESHOLD) {
                            usableWidth / CONIC_GRADIENT_PLAY_DIVISOR
                        } else {
                            progressWidth
                        }
                    } else if (state.isDragging) {
                        if (progress > CONIC_GRADIENT_DRAG_THRESHOLD) {
                            usableWidth / CONIC_GRADIENT_DRAG_DIVISOR
                        } else {
                            progressWidth
                        }
                    } else {
                        0f
                    }
                    if (targetGradientWidth > 0f) {
                        // The last positive width is kept so that when neither playing nor
                        // dragging, the gradient keeps its size while its alpha fades out.
                        state.lastGradientLength = targetGradientWidth
                    }
                    val activeGradientWidth = if (targetGradientWidth > 0f) {
                        targetGradientWidth
                    } else {
                        state.lastGradientLength
                    }
                    val alpha = state.gradientAlpha.value
                    if (progressWidth > 0f && activeGradientWidth > 0f && alpha > 0f) {
                        drawUnitGradient(
                            brush = conicGradient,
                            start = if (isRtl) progressEndX else progressEndX - activeGradientWidth,
                            length = activeGradientWidth,
                            top = top,
                            height = height,
                            radius = cornerRadius,
                            alpha = alpha
                        )
                    }
                } else if (progressWidth > 0f) {
                    // Without conic light, the progress is a solid bar from the start edge to
                    // progressEndX.
                    drawRoundRect(
                        color = colors.progressColor,
                        topLeft = Offset(
                            if (isRtl) endX - progressWidth else startX,
                            top
                        ),
                        size = Size(progressWidth, height),
                        cornerRadius = radius
                    )
                }
            }

            // The initial sweep may be drawn again over the progress after leaving the full
            // loading mode, for as long as the loading state keeps its tail active.
            if (state.loading.initialTailActive) {
                clipPath(clip, clipOp = ClipOp.Intersect) {
                    drawInitialGradient()
                }
            }

            // The thumb is centred on the progress edge, and a radius animated to 0 hides it.
            val thumbRadius = state.thumbRadius.value
            if (thumbRadius > 0f) {
                drawThumbWithShadow(
                    drawScope = this,
                    center = Offset(progressEndX, size.height / 2f),
                    radius = thumbRadius,
                    thumbColor = colors.thumbColor,
                    shadowColor = colors.thumbShadowColor,
                    enabled = enabled
                )
            }
        }

        val conic = conicShader
        // The light is drawn outside the track clip and is skipped when no shader exists or the
        // conic state is not visible.
        if (conic != null && state.conic.isVisible) {
            // The light area is 300 wider on each side than the track, matching the translate
            // offset below.
            val lightWidth = usableWidth + 600f
            // In LTR this equals progress. In RTL it is 1 - progress, so 0.25 gives 0.75. The
            // height and falloff are scaled by the shader's function of it.
            val lightProgress = (progressEndX - startX) / usableWidth
            val heightScale = ConicLightShader.heightScale(lightProgress)
            ConicLightShader.setUniforms(
                shader = conic,
                width = lightWidth,
                process = lightProgress,
                trackLength = usableWidth,
                height = state.conic.baseHeight * heightScale,
                heightFalloff = state.conic.baseHeightFalloff * heightScale,
                alpha1 = state.conic.alpha1,
                alpha2 = state.conic.alpha2,
                w0 = state.conic.w0,
                coneK = state.conic.coneK,
                secondConeK = state.conic.secondConeK,
                isRtl = isRtl,
                color = colors.conicLightColor
            )

            // 光效区域比轨道两侧各宽 300，高 450，以轨道中线居中
            clipRect {
                // The enclosing clipRect uses the Canvas bounds, so the 450-tall light is cut to
                // the slider's own area. Screen blending only brightens what lies underneath.
                translate(left = startX - 300f, top = size.height / 2f - 225f) {
                    drawRect(
                        brush = conic.asBrush(),
                        size = Size(lightWidth, 450f),
                        blendMode = BlendMode.Screen
                    )
                }
            }
        }
    }
}

/**
 * The brush is defined over x 0..1, so the transform shifts it to start and stretches x by length.
 * The horizontal corner radius is divided by length to undo that stretch and keep the corners
 * round: a radius of 3 over a length of 180 becomes 3 / 180, which is stretched back to 3.
 */
private fun DrawScope.drawUnitGradient(
    brush: Brush,
    start: Float,
    length: Float,
    top: Float,
    height: Float,
    radius: Float,
    alpha: Float = 1f
) {
    // A zero or negative length would divide the corner radius by zero or mirror the scale, so it
    // draws nothing.
    if (length <= 0f) return
    withTransform(
        {
            translate(left = start, top = 0f)
            scale(scaleX = length, scaleY = 1f, pivot = Offset.Zero)
        }
    ) {
        drawRoundRect(
            brush = brush,
            topLeft = Offset(0f, top),
            size = Size(1f, height),
            cornerRadius = CornerRadius(radius / length, radius),
            alpha = alpha
        )
    }
}

/**
 * The thumb: a shadow circle a little wider than the thumb, then the thumb itself; a disabled
 * slider draws both at [DISABLED_THUMB_ALPHA].
 */
private fun drawThumbWithShadow(
    drawScope: DrawScope,
    center: Offset,
    radius: Float,
    thumbColor: Color,
    shadowColor: Color,
    enabled: Boolean,
) = with(drawScope) {
    // A disabled thumb keeps its size and only fades. The shadow extends 1dp beyond the thumb,
    // converted with the draw scope's density.
    val alpha = if (enabled) 1f else DISABLED_THUMB_ALPHA
    drawCircle(color = shadowColor, radius = radius + THUMB_SHADOW_WIDTH.toPx(), center = center, alpha = alpha)
    drawCircle(color = thumbColor, radius = radius, center = center, alpha = alpha)
}

private const val DISABLED_THUMB_ALPHA = 0.3f
private val THUMB_SHADOW_WIDTH = 1.dp

/**
 * Both fling limits are in pixels per second, the unit of the draggable's stop velocity.
 */
private const val INTENT_FLING_MIN_VELOCITY = 100f
private const val INTENT_FLING_MAX_VELOCITY = 8_000f
/**
 * The divisors set the conic gradient length as a share of the usable width. The thresholds are
 * the progress fractions above which that share is used instead of the whole progress.
 */
private const val CONIC_GRADIENT_PLAY_DIVISOR = 5f
private const val CONIC_GRADIENT_DRAG_DIVISOR = 10f
private const val CONIC_GRADIENT_PLAY_THRESHOLD = 0.2f
private const val CONIC_GRADIENT_DRAG_THRESHOLD = 0.1f
private const val TAIL_SKIP_PROGRESS = 0.99f
private val IntentMinEnlargeHeight = 2.dp
private const val ENLARGE_EPSILON = 0.001f
/**
 * LOADING_GRADIENT_LENGTH_RATIO sets the loading sweep's length as a share of the usable width,
 * and LOADING_GRADIENT_MID_ALPHA is the sweep's peak alpha at its centre.
 */
private const val LOADING_GRADIENT_LENGTH_RATIO = 0.60f
private const val LOADING_GRADIENT_MID_ALPHA = 0.60f

/**
 * Springs shared across the module by being internal. Most have no bounce, and the thumb appear
 * spring alone uses a damping of 0.7, so it overshoots slightly.
 */
internal val IntentEnlargeAnimationSpec = spring<Float>(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 157.91f
)
internal val IntentThumbAppearAnimationSpec = spring<Float>(
    dampingRatio = 0.7f,
    stiffness = 157.91f
)
internal val IntentThumbShrinkAnimationSpec = spring<Float>(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 157.91f
)
internal val IntentThumbDisappearAnimationSpec = spring<Float>(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 246.74f
)
/**
 * The click spring is softer than the follow-hand spring, so a tap glides to its target while a
 * drag tracks the finger closely.
 */
internal val IntentClickAnimationSpec = spring<Float>(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 438.65f
)
internal val IntentFollowHandAnimationSpec = spring<Float>(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 1754.6f
)

internal val IntentLoadingReturnAnimationSpec = spring<Float>(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 438.65f
)
/**
 * The small visibility threshold keeps the slow loading spring moving until it is within 0.0001 of
 * its target, instead of settling early.
 */
internal val IntentLoadingAnimationSpec = spring<Float>(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 80.57f,
    visibilityThreshold = 0.0001f
)

/**
 * Eases the conic gradient alpha between 0 and 1, settling once within 0.001 of the target.
 */
internal val IntentGradientAlphaAnimationSpec = spring<Float>(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 157.91f,
    visibilityThreshold = 0.001f
)

/*
 * Draws and drives a toggle switch: a squircle track whose colour blends with the thumb position,
 * a thumb that slides and can stretch in width, and a rotating arc that replaces the thumb while
 * loading. One remembered SwitchMotionState holds the shared values: the 0..1 thumb fraction, the
 * press and hover progress, and the flags and counters that coordinate animation with dragging.
 * Changes to checked, and each drag release, run a LaunchedEffect that springs the fraction to the
 * side that checked selects. The drag detector only snaps the fraction and reports the chosen side
 * through onCheckedChange. The draw, layout and offset lambdas read the animated values directly,
 * so each animation frame refreshes the switch without rebuilding its modifiers.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.effect.couiFocusStroke
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.squircleClip
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * When onCheckedChange is null the switch shows its state but cannot be toggled or dragged.
 * isLoading blocks toggling, hover and drag, and shows the spinning arc in place of the thumb.
 */
@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    colors: SwitchColors = SwitchDefaults.switchColors(),
    enabled: Boolean = true,
    isLoading: Boolean = false,
) {
    // These are updated state holders so that long-lived lambdas always see the latest callback
    // and checked value. The remembered toggleable and the pointerInput coroutine (keyed only on
    // state and isRtl) would otherwise keep stale values.
    val currentOnCheckedChange by rememberUpdatedState(onCheckedChange)
    val currentChecked by rememberUpdatedState(checked)
    val interactionSource = remember { MutableInteractionSource() }
    // Press from toggleable interactions; the drag detector sets state.isPressed separately, and
    // the two are combined below.
    val isSourcePressed by interactionSource.collectIsPressedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val scope = rememberCoroutineScope()
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    val haptic = rememberCouiHaptic()
    val currentCouiHaptic by rememberUpdatedState(haptic)

    // loading 缓动
    val couiLoadingEasing = remember { CubicBezierEasing(0.3f, 0f, 0.1f, 1f) }

    // Only the first checked value sets the starting fraction; later changes animate through the
    // effect below.
    val state = remember { SwitchMotionState(if (checked) 1f else 0f) }

    // 选中状态变化或拖拽松手后，把滑块动画到目标位置
    LaunchedEffect(checked, state.settleCount) {
        // The effect is also keyed on settleCount, which each drag release increments. It
        // therefore runs even when checked did not change, and springs a half-dragged thumb back.
        // Example: on first composition with checked = true, the fraction is 1f and not running,
        // so nothing happens.
        val target = if (checked) 1f else 0f
        if (state.fraction.value == target && !state.fraction.isRunning) return@LaunchedEffect

        // Clearing isDragging here, not in the detector, keeps the layout from stretching the
        // thumb until the settle animation begins.
        state.isDragging = false
        // If a newer checked value cancels this run, its finally sees a larger token and leaves
        // isToggling set for the newer run.
        state.toggleToken++
        val token = state.toggleToken
        state.isToggling = true // 切换动画期间禁止拖拽
        try {
            // The animation starts from the current fraction, so a released drag continues
            // smoothly from where the finger left it. Cancellation still reaches the finally
            // block.
            state.fraction.animateTo(
                targetValue = target,
                animationSpec = SwitchMotion.toggleSpring,
            )
        } finally {
            // 只有最近一次切换才能解锁
            if (state.toggleToken == token) {
                state.isToggling = false
            }
        }
    }

    // 按压效果动画
    val pressed = enabled && (state.isPressed || isSourcePressed)
    // Keyed on the boolean, so a quick press and release restarts the spring from the current
    // progress instead of jumping.
    LaunchedEffect(pressed) {
        state.pressProgress.animateTo(if (pressed) 1f else 0f, SwitchMotion.stateEffectSpring)
    }

    // 悬停效果动画
    val hovered = enabled && isHovered
    LaunchedEffect(hovered) {
        state.hoverProgress.animateTo(if (hovered) 1f else 0f, SwitchMotion.stateEffectSpring)
    }

    // Thumb 缩放
    val thumbScaleAnim = remember { Animatable(1f) }

    // LoadingCircle 旋转、显现与尺寸缩放
    val loadingRotationAnim = remember { Animatable(0f) }
    // Alpha starts at 0, so the arc is never drawn before loading first begins.
    val loadingAlphaAnim = remember { Animatable(0f) }
    val loadingScaleAnim = remember { Animatable(0.5f) }

    // Loading 状态动画
    LaunchedEffect(isLoading) {
        // The three 100 ms tweens run as parallel children while the effect itself enters an
        // endless rotation loop. Changing isLoading cancels the effect and with it the loop and
        // any unfinished child tween. Snapping 360 back to 0 looks seamless because the two angles
        // are the same.
        if (isLoading) {
            loadingAlphaAnim.snapTo(0f)
            loadingScaleAnim.snapTo(0.5f)
            launch {
                thumbScaleAnim.animateTo(0f, tween(100, easing = couiLoadingEasing))
            }
            launch {
                loadingScaleAnim.animateTo(1f, tween(100, easing = couiLoadingEasing))
            }
            launch {
                loadingAlphaAnim.animateTo(1f, tween(100, easing = couiLoadingEasing))
            }

            // 开始连续转动
            loadingRotationAnim.snapTo(0f)
            while (true) {
                loadingRotationAnim.animateTo(360f, tween(800, easing = LinearEasing))
                loadingRotationAnim.snapTo(0f)
            }
        } else {
            // Loading结束
            thumbScaleAnim.snapTo(1f)
            loadingAlphaAnim.animateTo(0f, tween(100, easing = couiLoadingEasing))
        }
    }

    // The combined flag gates toggling, hover, the focus stroke and dragging.
    val isSelectableEnabled = enabled && !isLoading
    val isInteractiveTogglePath = onCheckedChange != null

    // 分支 A：有回调时，使用可切换的 Modifier
    val toggleModifier = if (isInteractiveTogglePath) {
        // The modifier is recreated only when checked or enabled state changes. onValueChange
        // reads the updated callback and haptic, so passing a new lambda needs no new modifier.
        remember(checked, isSelectableEnabled) {
            Modifier
                .toggleable(
                    value = checked,
                    enabled = isSelectableEnabled,
                    role = Role.Switch,
                    interactionSource = interactionSource,
                    onValueChange = {
                        currentOnCheckedChange?.invoke(it)

                        currentCouiHaptic(CouiHapticEffect.Switch)
                    }
                )
        }
    } else {
        // 分支 B：只读状态时，仅挂载基础语义属性
        Modifier.semantics(mergeDescendants = false) {
            // The read-only branch still reports the switch role, its on or off state and disabled
            // status to accessibility.
            role = Role.Switch
            toggleableState = ToggleableState(checked)
            if (!enabled) disabled()
        }
    }

    // 有回调且可交互时才支持拖拽
    val dragModifier = if (isInteractiveTogglePath && isSelectableEnabled) {
        // Dropped entirely when disabled or loading. Keying on isRtl restarts detection so the
        // direction sign is recaptured.
        Modifier
            .pointerInput(state, isRtl) {
                detectSwitchDrag(
                    state = state,
                    isRtl = isRtl,
                    onDrag = { progress ->
                        scope.launch { state.fraction.snapTo(progress) }
                    },
                    onRelease = { velocityFraction ->
                        scope.launch {
                            // 按松手位置与速度决定停靠的一侧
                            val settleChecked = state.fraction.value + velocityFraction * 0.1f >= 0.5f
                            // Example: fraction 0.45 released at velocityFraction 1.0 gives 0.45 +
                            // 0.1 = 0.55, which settles on checked; fraction 0.6 at -2.0 gives
                            // 0.4, which settles on unchecked. The callback and haptic fire only
                            // when the side differs from the current checked value.
                            if (settleChecked != currentChecked) {
                                currentOnCheckedChange?.invoke(settleChecked)
                                currentCouiHaptic(CouiHapticEffect.Switch)
                            }
                            // Always bumped, so the thumb still animates when the parent keeps
                            // checked unchanged or the drag ended on the original side.
                            state.settleCount++
                        }
                    }
                )
            }
    } else {
        Modifier
    }

    // wrapContentSize centres the fixed-size track inside larger incoming constraints, and the
    // clip cuts the track fills and the thumb shadow to the squircle.
    val baseTrackModifier = modifier
        .wrapContentSize(Alignment.Center)
        .size(SwitchDefaults.TrackWidth, SwitchDefaults.TrackHeight)
        .couiFocusStroke(interactionSource, SwitchTrackShape, isSelectableEnabled)
        .squircleClip(COUIRoundCorner.full, COUIRoundCorner.unspecifiedWeight)

    // Enabled variants are used for blending because the disabled path paints one flat colour.
    // That colour is chosen by checked, not by the thumb position.
    val safeCheckedBg = colors.checkedTrackColor(true)
    val safeUncheckedBg = colors.uncheckedTrackColor(true)
    val disabledTrackBg = if (checked) colors.checkedTrackColor(false) else colors.uncheckedTrackColor(false)
    val currentThumbColor = if (checked) colors.checkedThumbColor(enabled) else colors.uncheckedThumbColor(enabled)

    val patternTrackBg = COUITheme.colorScheme.press
    val hoverTrackBg = COUITheme.colorScheme.hover

    val composedModifier = baseTrackModifier
        .drawBehind {
            // Reading animated values in the draw phase redraws each frame without recomposition.
            if (!enabled) {
                drawRect(disabledTrackBg)
            } else {
                // Clamped so the blend only receives 0..1 even if the fraction leaves that range.
                // Overlays scale the theme alpha, for example press 0.5 on alpha 0.2 paints alpha
                // 0.1.
                val clampedProgress = state.fraction.value.coerceIn(0f, 1f)
                val bg = SwitchMotion.blendArgb(safeUncheckedBg, safeCheckedBg, clampedProgress)
                drawRect(bg)
                val hover = state.hoverProgress.value
                if (hover > 0f) {
                    drawRect(hoverTrackBg.copy(alpha = hoverTrackBg.alpha * hover))
                }
                val press = state.pressProgress.value
                if (press > 0f) {
                    drawRect(patternTrackBg.copy(alpha = patternTrackBg.alpha * press))
                }
            }
        }
        .hoverable(interactionSource = interactionSource, enabled = isSelectableEnabled)
        .then(toggleModifier)
        .then(dragModifier)

    // 轨道 + Thumb + Loading
    Box(
        modifier = composedModifier
    ) {
        // Thumb — placement-only, drawn on top of track
        Box(
            modifier = Modifier
                .align(AbsoluteAlignment.CenterLeft)
                .absoluteOffset {
                    // Example in RTL: progress 0 becomes 1, so an unchecked thumb sits at the far
                    // right; the x offset is ThumbStartOffset plus the full Travel.
                    val progress = state.fraction.value
                    val effectiveDirection = if (isRtl) 1f - progress else progress
                    val trackMove = effectiveDirection * SwitchDefaults.Travel.toPx()
                    IntOffset(
                        x = (SwitchDefaults.ThumbStartOffset.toPx() + trackMove).roundToInt(),
                        y = 0,
                    )
                }
                .layout { measurable, constraints ->
                    val baseDiameter = SwitchDefaults.ThumbSize.roundToPx()

                    // The stretch factor comes only from the fraction, so a thumb at rest with
                    // factor 1 keeps its diameter.
                    val scaleFactor = if (state.isDragging) {
                        // 拖拽时不拉伸
                        1f
                    } else {
                        SwitchMotion.thumbStretch(state.fraction.value)
                    }

                    // For instance, a factor of 1.25 on a 24 px diameter gives 30 px. The floor at
                    // zero keeps Constraints.fixed from receiving a negative width.
                    val expandedWidth = (baseDiameter * scaleFactor).roundToInt().coerceAtLeast(0)

                    // 按拉伸后的宽度固定测量
                    val placeable = measurable.measure(
                        Constraints.fixed(expandedWidth, baseDiameter)
                    )

                    // Placed at the left edge, so extra width always extends toward the right from
                    // the offset position.
                    layout(expandedWidth, baseDiameter) {
                        placeable.place(0, 0)
                    }
                }
        ) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // 只做视觉缩放，不影响布局
                        scaleX = thumbScaleAnim.value
                        // The layer scales about its centre; at 0 during loading the thumb
                        // vanishes but keeps its layout size for the arc.
                        scaleY = thumbScaleAnim.value
                    }
                    .then(
                        if (enabled) {
                            // The shadow is skipped when disabled.
                            Modifier.dropShadow(
                                shape = CircleShape,
                                shadow = SwitchDefaults.ThumbShadow,
                            )
                        } else Modifier
                    )
                    .drawBehind {
                        // A corner radius of half the height makes a pill that becomes a circle
                        // when the width equals the height.
                        drawRoundRect(
                            color = currentThumbColor,
                            cornerRadius = CornerRadius(size.height / 2f),
                        )
                    },
            )

            // LoadingCircle 旋转弧
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .drawBehind {
                        // Skipped entirely once the fade-out reaches zero.
                        val currentAlpha = loadingAlphaAnim.value
                        if (currentAlpha > 0f) {
                            // On a 30×24 thumb the shorter side is 24: the stroke is 4.8, the arc
                            // box 19.2, and the offsets 5.4 and 2.4. The stroke is centred on the
                            // arc, so 9.6 + 2.4 = 12 reaches exactly the half side.
                            val strokeRectSize = min(size.width, size.height)
                            val segmentStrokeWidth = strokeRectSize * 0.2f
                            val segmentArcSize = 0.8f * strokeRectSize
                            val offsetX = (size.width - segmentArcSize) / 2f
                            val offsetY = (size.height - segmentArcSize) / 2f

                            // The stop at 0.8666667 equals 312/360, so the gradient goes from
                            // transparent at the arc start to full thumb colour at its end. Its
                            // alpha also tracks the fade.
                            val cuiSweepGradient = Brush.sweepGradient(
                                *arrayOf(
                                    0f to currentThumbColor.copy(alpha = 0f),
                                    0.8666667f to currentThumbColor.copy(alpha = currentThumbColor.alpha * currentAlpha)
                                ),
                                center = Offset(size.width / 2f, size.height / 2f)
                            )

                            // Both transforms apply to the canvas, so the gradient scales and
                            // rotates with the arc. The rotation adds a fixed 150° to the animated
                            // angle.
                            withTransform({
                                scale(loadingScaleAnim.value, loadingScaleAnim.value, Offset(size.width / 2f, size.height / 2f))
                            }) {
                                withTransform({
                                    rotate(loadingRotationAnim.value + 150f, Offset(size.width / 2f, size.height / 2f))
                                }) {
                                    val arcStroke = Stroke(
                                        width = segmentStrokeWidth,
                                        cap = StrokeCap.Butt
                                    )
                                    drawArc(
                                        brush = cuiSweepGradient,
                                        startAngle = 0f,
                                        sweepAngle = 312f,
                                        useCenter = false,
                                        topLeft = Offset(offsetX, offsetY),
                                        size = Size(segmentArcSize, segmentArcSize),
                                        style = arcStroke
                                    )
                                }
                            }
                        }
                    }
            )
        }
    }
}

/**
 * Built with the same corner parameters as squircleClip, so the focus stroke follows the clipped
 * outline.
 */
private val SwitchTrackShape = SquircleShape(COUIRoundCorner.full, COUIRoundCorner.unspecifiedWeight)

/**
 * Runs one gesture at a time, following only the first pointer. It turns horizontal movement past
 * touch slop into thumb progress and reports the release velocity, scaled by track width, to
 * onRelease.
 */
private suspend fun PointerInputScope.detectSwitchDrag(
    state: SwitchMotionState,
    isRtl: Boolean,
    onDrag: (progress: Float) -> Unit,
    onRelease: (velocityFraction: Float) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        // Ignore gestures that started during attach.
        if (state.isAttaching) {
            down.consume()
            // Drain remaining pointer events so the gesture is fully consumed.
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { pointerInputChange -> pointerInputChange.consume() }
                val anyPressed = event.changes.any { it.pressed }
                if (!anyPressed) break
            }
            return@awaitEachGesture
        }
        state.isPressed = true
        // Captured at down: if a toggle animation is running then, this gesture never becomes a
        // drag even after the animation ends, though it still shows the press effect.
        val canDrag = !state.isToggling
        val startProgress = state.fraction.value
        // In RTL, dragging right should move the thumb leftward,
        // so reverse the positive direction to map drag delta consistently.
        val positiveDirection = if (isRtl) -1f else 1f
        // Both values are floored at 1 px so the divisions below cannot divide by zero.
        val trackWidth = size.width.toFloat().coerceAtLeast(1f)
        val trackDelta = SwitchDefaults.Travel.toPx().coerceAtLeast(1f)
        val velocityTracker = VelocityTracker()
        velocityTracker.addPointerInputChange(down)
        var isDragging = false

        try {
            var currentEvent = awaitPointerEvent()
            while (true) {
                // The loop ends if the original pointer disappears from the event.
                val currentChange = currentEvent.changes.firstOrNull { it.id == down.id } ?: break
                velocityTracker.addPointerInputChange(currentChange)
                if (currentChange.changedToUpIgnoreConsumed()) {
                    // Only a drag consumes the up, which leaves taps unconsumed for the toggleable
                    // click.
                    if (isDragging) currentChange.consume()
                    break
                }

                if (!isDragging && canDrag) {
                    val diff = currentChange.position - down.position
                    // The slop check measures distance in any direction, but progress uses only x.
                    if (diff.getDistance() > viewConfiguration.touchSlop) {
                        isDragging = true
                        state.isDragging = true
                    }
                }

                if (isDragging) {
                    currentChange.consume()
                    // Progress is measured from the down position, not step by step. Example:
                    // start 0, Travel 40 px, 20 px rightward gives 0.5; in RTL the same move gives
                    // -0.5, clamped to 0.
                    val deltaX = (currentChange.position.x - down.position.x) * positiveDirection
                    val progress = startProgress + deltaX / trackDelta
                    onDrag(progress.coerceIn(0f, 1f))
                }
                currentEvent = awaitPointerEvent()
            }
        } finally {
            // The finally block also runs on cancellation, so the press state always clears.
            // state.isDragging stays set until the settle effect clears it.
            state.isPressed = false

            if (isDragging) {
                val velocityX = velocityTracker.calculateVelocity().x * positiveDirection
                // The velocity is in px/s divided by the full track width, not Travel. Example:
                // 400 px/s on an 80 px track gives 5, which the release handler weights as 0.5.
                val velocityFraction = velocityX / trackWidth
                onRelease(velocityFraction)
            }
        }
    }
}

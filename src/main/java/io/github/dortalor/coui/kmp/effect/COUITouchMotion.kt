/*
 * Adds a press-and-drag effect to a composable. A pointer-input loop follows one active pointer at
 * a time and passes down, move, pointer switch and release (with fling velocity) to a shared
 * TouchMotionState. A LaunchedEffect animates the state's press value toward a size-dependent
 * target while the element is touched or pressed through the interaction source. The graphicsLayer
 * reads these values on each draw, folding the press into the state's scale and applying its
 * translation, and it writes the measured size back so later press targets and springs use the
 * last drawn size.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangedIgnoreConsumed
import androidx.compose.ui.input.pointer.util.VelocityTracker

/**
 * COUI 的局部触控动画様。
 *
 * 注意：这仍然是一个组件级效果，不是系统级抢占式全局 touch motion。
 */
@Composable
fun Modifier.couiTouchMotion(
    interactionSource: InteractionSource?,
    enabled: Boolean = true,
    pressScaleEnabled: Boolean = true,
    touchSuppressed: (() -> Boolean)? = null,
    state: TouchMotionState = remember { TouchMotionState() }
): Modifier {
    val currentTouchSuppressed by rememberUpdatedState(touchSuppressed)
    val scope = rememberCoroutineScope()
    val isPressedFromSource = interactionSource?.collectIsPressedAsState()?.value ?: false
    // Both flags must be on, plus either a live touch or a press from the source; with
    // pressScaleEnabled false the element stays inactive and press eases back to 1.
    val isActive = enabled && pressScaleEnabled && (state.touching || isPressedFromSource)

    LaunchedEffect(isActive) {
        val target = if (isActive) {
            COUIMaterialEffect.pressTargetScale(state.widthDp, state.heightDp)
        } else {
            1f
        }
        // A press starts from rest, while a release inherits the velocity recorded by the press
        // animation's callback, so an interrupted press springs back without a jump.
        val initialVelocity = if (isActive) 0f else state.pressVelocity
        state.pressVelocity = initialVelocity

        // Skips animating when press already sits at the target with no velocity to carry.
        if (state.press.value != target || initialVelocity != 0f) {
            state.press.animateTo(
                targetValue = target,
                animationSpec = pressScaleSpring(state.widthDp, state.heightDp, isActive),
                initialVelocity = initialVelocity
            ) {
                state.pressVelocity = velocity
            }
        }
        // Only reached when the animation completes; a cancellation caused by a new isActive
        // leaves the last velocity in place for the next run.
        state.pressVelocity = 0f
    }

    LaunchedEffect(enabled) {
        if (!enabled) {
            state.touching = false
            // Release runs only once the pointer block has stored a density; before any pointer
            // input there is nothing to release.
            state.densityOrNull?.let { density ->
                state.release(
                    density = density,
                    velocityX = 0f,
                    velocityY = 0f,
                    scope = scope
                )
            }
        }
    }

    return pointerInput(enabled) {
        if (!enabled) return@pointerInput

        // Keeps this pointer scope as the density used by the disable effect above.
        state.densityOrNull = this

        awaitEachGesture {
            val isSuppressed = currentTouchSuppressed
            // With a suppression callback, the down is read in the Final pass, after other
            // handlers have seen it in Main.
            val eventPass =
                if (isSuppressed != null) PointerEventPass.Final else PointerEventPass.Main

            val down = awaitFirstDown(requireUnconsumed = false, pass = eventPass)
            // Suppression is checked once, at the down; a suppressed gesture is drained until
            // every pointer lifts, so no effect starts mid-gesture.
            val suppressed = isSuppressed?.invoke() == true
            if (suppressed) {
                while (true) {
                    val event = awaitPointerEvent(pass = PointerEventPass.Final)
                    if (event.changes.all { !it.pressed }) break
                }
                return@awaitEachGesture
            }

            val velocityTracker = VelocityTracker()
            var activePointerId = down.id
            velocityTracker.addPosition(down.uptimeMillis, down.position)

            state.touching = true
            state.down(this, down.position, scope)

            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Final)

                // A newly pressed extra pointer takes over, and resetting the tracker keeps
                // velocity from mixing two fingers.
                val newcomer = event.changes.firstOrNull { it.pressed && !it.previousPressed && it.id != activePointerId }
                if (newcomer != null) {
                    activePointerId = newcomer.id
                    state.switchPointer(newcomer.position)
                    velocityTracker.resetTracking()
                    velocityTracker.addPosition(newcomer.uptimeMillis, newcomer.position)
                    continue
                }

                val primaryChange = event.changes.firstOrNull { it.id == activePointerId }
                if (primaryChange != null && primaryChange.pressed) {
                    // A move that another handler has already consumed, such as a scroll, cancels
                    // the effect with zero velocity.
                    if (primaryChange.positionChangedIgnoreConsumed() && primaryChange.isConsumed) {
                        state.touching = false
                        state.release(this, 0f, 0f, scope)
                        break
                    } else {
                        velocityTracker.addPosition(
                            primaryChange.uptimeMillis,
                            primaryChange.position
                        )
                        state.move(this, primaryChange.position, scope)
                    }
                } else {
                    // The active pointer lifted or disappeared, so control passes to any other
                    // pointer still down.
                    val active =
                        event.changes.firstOrNull { it.pressed && it.id != activePointerId }
                    if (active != null) {
                        activePointerId = active.id
                        state.switchPointer(active.position)
                        velocityTracker.resetTracking()
                        velocityTracker.addPosition(active.uptimeMillis, active.position)
                    } else {
                        // On the last lift, its up position is added before velocity is computed.
                        if (primaryChange != null) {
                            velocityTracker.addPosition(
                                primaryChange.uptimeMillis,
                                primaryChange.position
                            )
                        }
                        state.touching = false
                        val velocity = velocityTracker.calculateVelocity()
                        state.release(this, velocity.x, velocity.y, scope)
                        break
                    }
                }
            }
        }
    }.graphicsLayer {
        val currentPress = state.press.value
        state.width = size.width
        state.height = size.height
        state.widthDp = state.width / density
        state.heightDp = state.height / density
        // Press is applied additively: a state scale of 1.0 with press 0.95 gives 0.95.
        scaleX = state.scaleX.value + currentPress - 1f
        scaleY = state.scaleY.value + currentPress - 1f
        translationX = state.translationX.value
        translationY = state.translationY.value
    }
}

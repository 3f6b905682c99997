/*
 * Turns press, move and release events on a horizontal slider track into updates of the shared
 * motion, touch and spotlight state, launching animations on the supplied scope. Each move feeds
 * the velocity tracker, and release then reads that tracker to give the touch motion a velocity.
 * Only a release that counts as a tap maps its x position to a value and reports it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import io.github.dortalor.coui.kmp.effect.TouchMotionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pointer handling for the horizontal slider track. Press, move and release
 * drive the motion, touch and spotlight state; a tap on release is converted
 * into a value and reported.
 */
internal class SliderPointerInputHandler(
    private val motion: SliderMotionState,
    private val touchMotion: TouchMotionState,
    private val scope: CoroutineScope,
    private val onValueChangeFinishedState: State<(() -> Unit)?>,
    private val spotLightEnabled: State<Boolean>,
    private val reportValue: (Float, Boolean) -> Unit,
    private val layoutWidth: MutableIntState,
    private val trackHeight: State<Int>,
    private val currentReverse: State<Boolean>,
    private val currentFractionToValue: State<(Float) -> Float>,
    private val currentSteps: State<Int>,
    private val onValueChangeState: State<(Float) -> Unit>,
    ) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectSliderPress(
            orientation = Orientation.Horizontal,
            onPress = { offset, now ->
                if (motion.stopFling()) {
                    // A true result from stopFling means a running fling was interrupted, so the
                    // finished callback runs before the new press begins.
                    onValueChangeFinishedState.value?.invoke()
                }
                motion.press(offset, now)
                touchMotion.down(this, offset)
                if (spotLightEnabled.value) scope.launch { glowSpotLight(motion, offset) }
            },
            onMove = { position, now ->
                motion.velocityTracker.addPosition(now, position)
                touchMotion.move(this, position, scope)
                if (spotLightEnabled.value) scope.launch { motion.spotLight.follow(position) }
            },
            onRelease = { tap ->
                motion.isPressed = false
                val velocity = motion.velocityTracker.calculateVelocity()
                touchMotion.release(this, velocity.x, velocity.y, scope)
                scope.launch { motion.spotLight.extinguish() }
                if (tap != null) {
                    val visualFraction = horizontalVisualFraction(
                        x = tap.x,
                        layoutWidthPx = layoutWidth.intValue,
                        height = trackHeight.value,
                    )
                    // In reverse the track is mirrored, so a tap at visual fraction 0.25 becomes
                    // value fraction 0.75.
                    val fraction = if (currentReverse.value) 1f - visualFraction else visualFraction
                    val value = currentFractionToValue.value(fraction)
                    // With steps, the value goes through reportValue with false as its flag.
                    // Without steps, it goes straight to the onValueChange callback.
                    if (currentSteps.value > 0) {
                        reportValue(value, false)
                    } else {
                        onValueChangeState.value(value)
                    }
                    // The finished callback runs once per tap, after the value has been reported.
                    onValueChangeFinishedState.value?.invoke()
                }
            },
        )
    }
}

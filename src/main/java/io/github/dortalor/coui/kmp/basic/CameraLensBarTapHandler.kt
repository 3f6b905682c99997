/*
 * Turns taps on the lens bar into lens switches. Presses go to CameraLensBarPressGesture, which
 * shares pressScale, pressFill and shownIndex with this handler. A completed tap picks a slot from
 * its x position, plays a haptic and calls shownIndex.switchTo for that slot, then reports it
 * through currentOnChange.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlinx.coroutines.CoroutineScope
import kotlin.math.floor

private class CameraLensBarTapHandler(
    private val enabled: Boolean,
    private val radius: Float,
    private val count: Int,
    private val itemSpacing: Float,
    private val scope: CoroutineScope,
    private val pressScale: Animatable<Float, AnimationVector1D>,
    private val pressFill: Animatable<Float, AnimationVector1D>,
    private val shownIndex: MutableIntState,
    private val switchProgress: Animatable<Float, AnimationVector1D>,
    private val haptic: (CouiHapticEffect) -> Unit,
    private val previousIndex: MutableIntState,
    private val colorProgress: Animatable<Float, AnimationVector1D>,
    private val currentOnChange: State<(Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, the block returns at once, so neither presses nor taps are detected.
        if (!enabled) return
        // One detector handles both press feedback and tap selection, so a single touch can
        // animate the press and then switch the slot.
        detectTapGestures(
            onPress = CameraLensBarPressGesture(
                radius = radius,
                count = count,
                pointerInputScope = this,
                itemSpacing = itemSpacing,
                scope = scope,
                pressScale = pressScale,
                pressFill = pressFill,
                shownIndex = shownIndex,
            ),
            onTap = { offset ->
                // Map the tap's x position to the lens slot it falls in.
                val index = floor(offset.x / (size.width.toFloat() / count)).toInt().coerceIn(0, count - 1)
                if (!switchProgress.isRunning && index != shownIndex.intValue) {
                    // Taps are ignored while switchProgress is still running or when they land on
                    // the slot already shown. For example, with width 300 and count 3 each slot is
                    // 100 wide, so a tap at x 250 gives floor(2.5) = 2.
                    haptic(CouiHapticEffect.Switch)
                    shownIndex.switchTo(
                        scope = scope,
                        previousIndex = previousIndex,
                        switchProgress = switchProgress,
                        colorProgress = colorProgress,
                        target = index,
                    )
                    // The callback is read from the State when the tap happens, so the latest
                    // lambda is the one that runs. It is called after switchTo.
                    currentOnChange.value(index)
                }
            },
        )
    }
}

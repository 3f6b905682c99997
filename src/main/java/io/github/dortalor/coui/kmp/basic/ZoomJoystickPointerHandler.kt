/*
 * Handles pointer input for a horizontal bar. When enabled, it converts the bar padding to pixels
 * and builds two helpers, one mapping a touch x to progress and one mapping progress to speed. It
 * then hands every gesture to zoomJoystickGesture, together with the shared animations, drag state
 * and callbacks.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal class ZoomJoystickPointerHandler(
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val dragging: MutableState<Boolean>,
    private val emphasis: Animatable<Float, AnimationVector1D>,
    private val currentOnDragEnd: State<() -> Unit>,
    private val currentOnTap: State<() -> Unit>,
    private val textAlpha: Animatable<Float, AnimationVector1D>,
    private val currentOnDragStart: State<(Float) -> Unit>,
    private val currentOnDrag: State<(Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, the handler returns at once and never awaits a gesture.
        if (!enabled) return

        val pointerInputScope = this
        val pad = CameraZoomBarDefaults.BarPadding.toPx()

        // Maps x to its fraction of the width lying between the two paddings, clamped to 0..1; for
        // example, width 300, pad 20 and x 160 give 140/260 ≈ 0.54.
        fun progressAt(x: Float): Float {
            val width = pointerInputScope.size.width
            return ((x - pad) / (width - 2f * pad)).coerceIn(0f, 1f)
        }

        // Maps progress linearly to a signed speed: 0 gives -5, 0.5 gives 0 and 1 gives 5.
        fun speedOf(p: Float): Float = 10f * p - 5f

        // Handles gestures one after another, starting each new one only after the previous
        // gesture ends.
        pointerInputScope.awaitEachGesture {
            zoomJoystickGesture(
                scope = scope,
                progress = progress,
                pad = pad,
                pointerInputScope = pointerInputScope,
                dragging = dragging,
                emphasis = emphasis,
                currentOnDragEnd = currentOnDragEnd,
                currentOnTap = currentOnTap,
                textAlpha = textAlpha,
                currentOnDragStart = currentOnDragStart,
                currentOnDrag = currentOnDrag,
                progressAt = ::progressAt,
                speedOf = ::speedOf,
            )
        }
    }
}

/*
 * Turns a set of captured lens-bar state into a plain (Offset) -> Unit callback. Each call passes
 * every captured value, plus the touch offset, to CameraLensBarPressHandler.onPressOffset. The
 * class adds no logic of its own and shares its state objects with whoever built it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

// 坐标回调：把捕获的状态连同触点坐标一起转交给处理函数。
internal class CameraLensBarPressOffsetLambda(
    private val pointerInput: androidx.compose.ui.input.pointer.PointerInputScope,
    private val count: Int,
    private val pressScale: Animatable<Float, AnimationVector1D>,
    private val onSelect: (Int) -> Unit,
    private val shownIndex: MutableIntState,
    private val scope: CoroutineScope,
    private val lastIndex: MutableIntState,
    private val pressFill: Animatable<Float, AnimationVector1D>,
    private val lensRadius: State<Dp>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Arguments are positional, so their order must match the handler's parameters. Swapping
        // two of the same type, such as shownIndex and lastIndex or pressScale and pressFill,
        // would still compile but mix them up.
        CameraLensBarPressHandler.onPressOffset(
            pointerInput,
            count,
            pressScale,
            onSelect,
            shownIndex,
            scope,
            lastIndex,
            pressFill,
            lensRadius,
            offset,
        )
    }
}

package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object CameraLensBarPressHandler {
    /**
     * Maps a press at [offset] to its lens slot (width / count each) and selects it, unless it lies
     * above or below the lens discs or on the lens already shown. The press look is released.
     */
    fun onPressOffset(
        pointerInput: PointerInputScope,
        count: Int,
        pressScale: Animatable<Float, AnimationVector1D>,
        onSelect: (Int) -> Unit,
        shownIndex: MutableIntState,
        scope: CoroutineScope,
        lastIndex: MutableIntState,
        pressFill: Animatable<Float, AnimationVector1D>,
        lensRadius: State<Dp>,
        offset: Offset,
    ) {
        scope.launch { pressScale.animateTo(1f, tween(durationMillis = 280, easing = PressOutEasing)) }
        scope.launch { pressFill.animateTo(0f, tween(durationMillis = 280, easing = PressFillOutEasing)) }
        val radiusPx = with(pointerInput) { lensRadius.value.toPx() }
        if (abs(offset.y - pointerInput.size.height / 2f) > radiusPx) return
        val index = floor(offset.x / (pointerInput.size.width.toFloat() / count)).toInt().coerceIn(0, count - 1)
        if (index == shownIndex.intValue) return
        lastIndex.intValue = shownIndex.intValue
        shownIndex.intValue = index
        onSelect(index)
    }
}

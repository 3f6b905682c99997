package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.detectPress(
    radius: Dp,
    count: Int,
    pointerInput: androidx.compose.ui.input.pointer.PointerInputScope,
    itemSpacing: Dp,
    scope: CoroutineScope,
    pressScale: Animatable<Float, AnimationVector1D>,
    pressFill: Animatable<Float, AnimationVector1D>,
    shownIndex: MutableIntState,
    offset: Offset,
) {
    val radiusPx = radius.toPx()
    val shown = shownIndex.intValue
    val cx =
        lensCenter(
            index = shown,
            count = count,
            width = pointerInput.size.width.toFloat(),
            radius = radiusPx,
            spacing = itemSpacing.toPx(),
        )
    val cy = pointerInput.size.height / 2f
    // The hit box is a square of side 2 × radius around the focused lens, so its corners outside
    // the circle still count.
    val insideFocusedLens =
        offset.x in (cx - radiusPx)..(cx + radiusPx) &&
            offset.y in (cy - radiusPx)..(cy + radiusPx)

    // 只有按在当前镜头的方形范围内才进入按压态。
    if (insideFocusedLens) {
        // Separate launches let scale and fill animate together without delaying the release wait.
        scope.launch {
            pressScale.animateTo(0.85f, tween(durationMillis = 500, easing = PressInEasing))
        }
        scope.launch {
            pressFill.animateTo(1f, tween(durationMillis = 500, easing = PressFillInEasing))
        }
    }

    tryAwaitRelease()

    // Runs after both release and cancellation, since the tryAwaitRelease result is ignored. It
    // restores when this press began inside the lens or scale or fill has left rest, so a press
    // outside the lens at rest starts nothing.
    if (insideFocusedLens || pressScale.value != 1f || pressFill.value != 0f) {
        scope.launch {
            pressScale.animateTo(1f, tween(durationMillis = 280, easing = PressOutEasing))
        }
        scope.launch {
            pressFill.animateTo(0f, tween(durationMillis = 280, easing = PressFillOutEasing))
        }
    }
}

/**
 * The press handler of the lens bar's tap detector: the radius and spacing arrive in px and are
 * handed to detectPress in dp.
 */
internal class CameraLensBarPressGesture(
    private val radius: Float,
    private val count: Int,
    private val pointerInputScope: androidx.compose.ui.input.pointer.PointerInputScope,
    private val itemSpacing: Float,
    private val scope: CoroutineScope,
    private val pressScale: Animatable<Float, AnimationVector1D>,
    private val pressFill: Animatable<Float, AnimationVector1D>,
    private val shownIndex: MutableIntState,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(pressScope: PressGestureScope, offset: Offset) {
        pressScope.detectPress(
            radius = with(pressScope) { radius.toDp() },
            count = count,
            pointerInput = pointerInputScope,
            itemSpacing = with(pressScope) { itemSpacing.toDp() },
            scope = scope,
            pressScale = pressScale,
            pressFill = pressFill,
            shownIndex = shownIndex,
            offset = offset,
        )
    }
}

/*
 * Runs two pointer-input loops at once in one coroutine scope: a launched child tracks hover,
 * while the parent loop handles each press-to-release gesture as a possible scrollbar drag.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Hover / drag gestures for scrollbars. */
internal suspend fun PointerInputScope.scrollBarGestures(
    isVertical: Boolean,
    touchTargetPx: Float,
    rtl: Boolean,
    isHovered: MutableState<Boolean>,
    sliderAdapter: SliderAdapter,
    beforeTrackPaddingPx: Float,
    fadeOut: ScrollBarFadeOut,
    opacity: MutableFloatState,
    isDragging: MutableState<Boolean>,
) = coroutineScope {
    // Launched so hover tracking keeps running beside the drag loop; coroutineScope does not
    // return until both loops end.
    launch { scrollBarHoverInput(isVertical, touchTargetPx, rtl, isHovered) }
    awaitEachGesture {
        // this@scrollBarGestures passes the outer PointerInputScope, because inside
        // awaitEachGesture `this` is the gesture's own scope.
        handleScrollBarDrag(
            sliderAdapter, isVertical, beforeTrackPaddingPx, fadeOut, opacity, this@scrollBarGestures,
            touchTargetPx, rtl, isDragging,
        )
    }
}

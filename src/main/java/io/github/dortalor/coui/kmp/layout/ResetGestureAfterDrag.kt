package io.github.dortalor.coui.kmp.layout

/**
 * Awaits resetGesture, so callers resume only after the reset finishes.
 */
private suspend fun resetGestureAfterDrag(
    resetGesture: suspend () -> Unit,
) {
    resetGesture()
}

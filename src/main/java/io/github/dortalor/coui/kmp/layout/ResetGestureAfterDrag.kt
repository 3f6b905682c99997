/*
 * Runs the given gesture reset once and returns when it finishes.
 */
package io.github.dortalor.coui.kmp.layout

internal suspend fun resetGestureAfterDrag(
    resetGesture: suspend () -> Unit,
) {
    resetGesture()
}

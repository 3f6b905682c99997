/*
 * Invokes the supplied reset callback and suspends until it completes.
 */
package io.github.dortalor.coui.kmp.layout

internal suspend fun resetGestureAfterShow(
    resetGesture: suspend () -> Unit,
) {
    resetGesture()
}

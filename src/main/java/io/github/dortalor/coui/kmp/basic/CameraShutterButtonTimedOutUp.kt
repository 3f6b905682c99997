/*
 * Waits for the pointer to lift or the gesture to cancel, returning the up change or null.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.awaitTimedOutUp(
    timedOut: Ref.BooleanRef,
): PointerInputChange? {
    val up = waitForUpOrCancellation()
    // Runs only if the wait returned; a timeout cancelling it leaves the caller's flag untouched.
    timedOut.element = false
    return up
}

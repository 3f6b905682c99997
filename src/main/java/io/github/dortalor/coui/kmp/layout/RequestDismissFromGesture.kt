package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

private suspend fun requestDismissFromGesture(
    requestDismiss: () -> Unit,
    resetGesture: suspend () -> Unit,
    currentShow: State<Boolean>,
) {
    requestDismiss()
    // Wait a few frames to see whether the dismiss request was accepted
    repeat(DismissConfirmFrames) { withFrameNanos { } }

    // Still showing means the request was refused, so the gesture snaps back.
    if (currentShow.value) {
        resetGesture()
    }
}

/*
 * Runs tap detection with an empty onTap, so a tap on the capsule triggers no action.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.floatingToolbarCapsuleTapHandler() {
    detectTapGestures(onTap = {})
}

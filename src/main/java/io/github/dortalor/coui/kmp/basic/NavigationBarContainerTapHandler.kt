/*
 * Runs tap detection with an empty callback, so taps on the container are recognised but do
 * nothing.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal val NavigationBarContainerTapHandler: PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures {} }

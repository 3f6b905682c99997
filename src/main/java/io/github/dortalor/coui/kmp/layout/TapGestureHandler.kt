package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes taps on the sheet so they do not reach the content behind it.
private val TapGestureHandler = PointerInputEventHandler { detectTapGestures(onTap = {}) }

package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A state object that can be used to observe whether overscroll is currently active.
 */
class OverScrollState internal constructor() {
    /**
     * A public snapshot state that reflects whether the content is currently being overscrolled.
     */
    var isOverScrollActive: Boolean by mutableStateOf(false)
        /**
         * Only this module writes it; composables that read it recompose when it changes.
         */
        internal set
}

/** The [OverScrollState] that overscroll modifiers below report to. */
val LocalOverScrollState = staticCompositionLocalOf { OverScrollState() }

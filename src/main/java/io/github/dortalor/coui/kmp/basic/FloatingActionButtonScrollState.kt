/*
 * Tracks whether a floating action button is visible, toggled by vertical deltas seen before
 * nested children scroll. Hiding may start a coroutine on the given scope that restores visibility
 * after a delay. Each show or hide first cancels that pending job, so only one timer is live.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Scoped state for FloatingActionButton auto-hide/show behavior
 */
@Stable
class FloatingActionButtonScrollState(
    private val scope: CoroutineScope,
    private val autoShowDelayMillis: Long
) {
    var visible by mutableStateOf(true)
        private set

    private var autoShowJob: Job? = null

    val nestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Deltas between -10 and 10 leave visibility unchanged; for example, y = -4 does
            // nothing.
            if (available.y < -10) {
                // Scrolling down -> Hide
                hide()
            } else if (available.y > 10) {
                // Scrolling up -> Show
                show()
            }
            // Consumes nothing, so children still receive the full scroll.
            return Offset.Zero
        }
    }

    fun show() {
        autoShowJob?.cancel()
        autoShowJob = null
        visible = true
    }

    fun hide() {
        visible = false
        autoShowJob?.cancel()
        // A delay of zero or less turns auto-show off, and the button stays hidden until show is
        // called.
        autoShowJob = if (autoShowDelayMillis > 0) {
            scope.launch {
                delay(autoShowDelayMillis)
                visible = true
            }
        } else {
            null
        }
    }
}

package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/**
 * Internal per-dot animation state holder.
 *
 * - [fill]       — 0f = unfilled (hollow ring), 1f = fully filled (solid dot)
 * - [scale]      — 1f = normal size
 * - [glowScale]  — 0f = no glow blob
 * - [glowAlpha]  — 0f = invisible glow
 * - [job]        — the currently running animation coroutine
 */
internal class SimpleLockDotState {
    var fill by mutableFloatStateOf(0f)
    var scale by mutableFloatStateOf(1f)
    var glowScale by mutableFloatStateOf(0f)
    var glowAlpha by mutableFloatStateOf(0f)
    /**
     * Plain field, not state, so assigning it never triggers recomposition.
     */
    var job: Job? = null

    /** Cancel any in-flight animation and snap to a static state. */
    fun snap(filled: Boolean) {
        // Cancel first so the running animation stops writing over the snapped values.
        job?.cancel()
        fill = if (filled) 1f else 0f
        scale = 1f
        glowScale = 0f
        glowAlpha = 0f
    }
}

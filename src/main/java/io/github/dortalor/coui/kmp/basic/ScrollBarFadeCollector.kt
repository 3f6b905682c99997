/*
 * Each emitted value, whose number is ignored, raises the scroll bar back to full opacity. Unless
 * the bar is highlighted, each one also schedules the fade-out after the default delay.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

private class ScrollBarFadeCollector(
    private val isHighlighted: Boolean,
    private val fadeOut: ScrollBarFadeOut,
    private val opacity: MutableFloatState,
) : FlowCollector<Double> {
    override suspend fun emit(value: Double) {
        opacity.floatValue = 1f
        if (!isHighlighted) {
            fadeOut.schedule(ScrollBarDefaults.fadeDelayMillis)
        }
    }
}

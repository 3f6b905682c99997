package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.util.fastRoundToInt

/** [ScrollBarAdapter] backed by a [ScrollState]. */
internal class ScrollStateAdapter(private val scrollState: ScrollState) : ScrollBarAdapter {
    /**
     * ScrollState reports whole pixels; the Double never has a fraction.
     */
    override val scrollOffset: Double get() = scrollState.value.toDouble()

    // For plain scrolling containers we approximate the content size as `max scroll value +
    // viewport`.
    override val contentSize: Double get() = scrollState.maxValue.toDouble() + viewportSize
    override val viewportSize: Double get() = scrollState.viewportSize.toDouble()

    override suspend fun scrollTo(scrollOffset: Double) {
        // ScrollState takes whole pixels, so the offset is rounded, e.g. 10.4 becomes 10.
        scrollState.scrollTo(scrollOffset.fastRoundToInt())
    }
}

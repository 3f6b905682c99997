package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableLongState

// Stores the frame time, given in nanoseconds, as milliseconds.
internal class FrameTimeMillisUpdater(
    private val frameTime: MutableLongState,
) : (Long) -> Unit {
    override fun invoke(nanos: Long) {
        // Integer division truncates, so 16_999_999 ns becomes 16 ms.
        frameTime.longValue = nanos / 1_000_000L
    }
}

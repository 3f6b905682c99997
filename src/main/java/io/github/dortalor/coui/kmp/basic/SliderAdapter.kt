package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Maps a [ScrollBarAdapter]'s scroll offset to the thumb's size and position on a track of
 * [trackSize] pixels, and thumb moves back to scroll offsets.
 */
internal class SliderAdapter(
    val adapter: ScrollBarAdapter,
    trackSize: Int,
    private val minHeight: Float,
    private val reverseLayout: Boolean,
    private val isVertical: Boolean,
    private val coroutineScope: CoroutineScope,
) {
    var trackSize by mutableIntStateOf(trackSize)

    // The share of the content the viewport shows, at most 1.
    private val visiblePart: Double
        get() {
            val contentSize = adapter.contentSize
            return if (contentSize == 0.0) 1.0 else (adapter.viewportSize / contentSize).coerceAtMost(1.0)
        }

    val thumbSize: Double
        get() = (trackSize * visiblePart).coerceAtLeast(minHeight.toDouble())

    // Track pixels per content pixel.
    private val scrollScale: Double
        get() {
            val extraScrollBarSpace = trackSize - thumbSize
            val extraContentSpace = adapter.maxScrollOffset
            return if (extraContentSpace == 0.0) 1.0 else extraScrollBarSpace / extraContentSpace
        }

    private var rawPosition: Double
        get() = scrollScale * adapter.scrollOffset
        set(value) {
            val target = value / scrollScale
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) { adapter.scrollTo(target) }
        }

    /** The thumb's start on the track, from the track start. Setting it scrolls the content. */
    var position: Double
        get() = if (reverseLayout) trackSize - thumbSize - rawPosition else rawPosition
        set(value) {
            rawPosition = if (reverseLayout) trackSize - thumbSize - value else value
        }

    // The part of the current drag not applied because the thumb stood at an end of the track.
    private var unscrolledDragDistance = 0.0
    private val dragMutex = Mutex()

    fun onDragStarted() {
        unscrolledDragDistance = 0.0
    }

    fun onDragDelta(offset: Offset) {
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Deltas apply in order, each from the position the previous one left.
            dragMutex.withLock {
                val dragDelta = if (isVertical) offset.y else offset.x
                val maxScrollPosition = adapter.maxScrollOffset * scrollScale
                val currentPosition = position
                val targetPosition =
                    (currentPosition + dragDelta + unscrolledDragDistance).coerceIn(0.0, maxScrollPosition)
                val sliderDelta = targetPosition - currentPosition
                val newPosition = currentPosition + sliderDelta
                val raw = if (reverseLayout) trackSize - thumbSize - newPosition else newPosition
                adapter.scrollTo(raw / scrollScale)
                unscrolledDragDistance += dragDelta - sliderDelta
            }
        }
    }
}

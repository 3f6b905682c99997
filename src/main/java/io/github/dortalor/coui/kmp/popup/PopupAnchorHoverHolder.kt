package io.github.dortalor.coui.kmp.popup

import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource

/**
 * Tracks the [HoverInteraction.Enter] events emitted to pin an anchor's hover state.
 *
 * Several `Enter`s may be held at once; every pin's `Enter` is kept in an ordered list and
 * [release] / [releaseNow] withdraw them all by emitting a matching `Exit` for each.
 * Releasing when nothing is pinned does nothing.
 */
internal class PopupAnchorHoverHolder {
    private val enters = mutableListOf<HoverInteraction.Enter>()

    /** Whether any hover pin is currently held. */
    val isHolding: Boolean get() = enters.isNotEmpty()

    /** Whether [enter] is one of this holder's pins. */
    fun owns(enter: HoverInteraction.Enter): Boolean = enters.any { it === enter }

    /** Pins the anchor by appending and emitting one more [HoverInteraction.Enter]. */
    suspend fun enter(source: MutableInteractionSource) {
        // Each pin gets its own Enter instance; the Exit must reference that exact instance, and
        // owns() compares by identity.
        val enter = HoverInteraction.Enter()
        enters.add(enter)
        source.emit(enter)
    }

    /** Withdraws every pin by emitting a matching `Exit` for each held `Enter`. */
    suspend fun release(source: MutableInteractionSource) {
        // Copy and clear before the suspending emits, so an enter() that lands during this release
        // stays pinned.
        val ended = enters.toList()
        enters.clear()
        for (enter in ended) {
            source.emit(HoverInteraction.Exit(enter))
        }
    }

    /** Non-suspending [release] that emits the `Exit`s with `tryEmit`. */
    fun releaseNow(source: MutableInteractionSource) {
        // The tryEmit result is not checked; the list is cleared either way.
        for (enter in enters) source.tryEmit(HoverInteraction.Exit(enter))
        enters.clear()
    }
}

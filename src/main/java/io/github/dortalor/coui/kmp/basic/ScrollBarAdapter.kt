package io.github.dortalor.coui.kmp.basic

/**
 * What a scroll bar reads from the scrollable it stands next to, and the one call it makes to
 * move it.
 */
interface ScrollBarAdapter {
    /** The viewport's extent along the scroll axis. */
    val viewportSize: Double

    /** The total extent of the content along the scroll axis. */
    val contentSize: Double

    /** Distance already scrolled. */
    val scrollOffset: Double

    /** Moves the scrollable so that [scrollOffset] is this value. */
    suspend fun scrollTo(scrollOffset: Double)
}

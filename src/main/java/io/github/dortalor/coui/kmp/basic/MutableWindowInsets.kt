package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A mutable implementation of [WindowInsets] that allows the inset values to be updated dynamically.
 */
class MutableWindowInsets(
    initialInsets: WindowInsets = WindowInsets(0, 0, 0, 0)
) : WindowInsets {
    /** The current active [WindowInsets]. Changes to this property will trigger a recomposition of any UI depending on the insets. */
    var insets by mutableStateOf(initialInsets)

    /**
     * Returns the left window inset from the current [insets].
     *
     * @param density The current [Density].
     * @param layoutDirection The current [LayoutDirection].
     * @return The left inset value in pixels.
     */
    override fun getLeft(density: Density, layoutDirection: LayoutDirection): Int =
        insets.getLeft(density, layoutDirection)

    /**
     * Returns the top window inset from the current [insets].
     *
     * @param density The current [Density].
     * @return The top inset value in pixels.
     */
    override fun getTop(density: Density): Int = insets.getTop(density)

    /**
     * Returns the right window inset from the current [insets].
     *
     * @param density The current [Density].
     * @param layoutDirection The current [LayoutDirection].
     * @return The right inset value in pixels.
     */
    override fun getRight(density: Density, layoutDirection: LayoutDirection): Int =
        insets.getRight(density, layoutDirection)

    /**
     * Returns the bottom window inset from the current [insets].
     *
     * @param density The current [Density].
     * @return The bottom inset value in pixels.
     */
    override fun getBottom(density: Density): Int = insets.getBottom(density)
}

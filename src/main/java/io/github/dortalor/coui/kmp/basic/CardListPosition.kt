/*
 * Marks where an item sits in a card group; Head and Tail add HeadOrTailPadding on their outer
 * edge, and Full adds it on both edges.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class CardListPosition {
    None,
    Head,
    Middle,
    Tail,
    Full;

    internal val extraPaddingTop: Dp
        get() = if (this == Head || this == Full) HeadOrTailPadding else 0.dp

    internal val extraPaddingBottom: Dp
        get() = if (this == Tail || this == Full) HeadOrTailPadding else 0.dp

    companion object {
        val HeadOrTailPadding = 2.dp
    }
}

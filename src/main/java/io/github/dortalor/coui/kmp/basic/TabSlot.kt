package io.github.dortalor.coui.kmp.basic

/**
 * Describes where the per-tab bits (icon + text) sit inside the TabRow.
 *
 * @param contentStart x coordinate where the first pixel of icon+text begins.
 * @param iconWidth the icon width.
 * @param textWidth the text width.
 */
class TabSlot(
    val contentStart: Int,
    val iconWidth: Int,
    val textWidth: Int,
)

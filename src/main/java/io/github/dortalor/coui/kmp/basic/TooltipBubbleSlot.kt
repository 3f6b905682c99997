package io.github.dortalor.coui.kmp.basic

/**
 * File-private, so no other file can refer to these values.
 */
private enum class TooltipBubbleSlot {
    Main,
    Fallback,
    Shrunk,
}

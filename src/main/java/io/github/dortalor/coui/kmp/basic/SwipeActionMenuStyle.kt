package io.github.dortalor.coui.kmp.basic

/**
 * Shape of the revealed swipe actions: one flat strip, or separate rounded slots.
 */
enum class SwipeActionMenuStyle {
    Rect,
    RoundRect,
}

package io.github.dortalor.coui.kmp.basic

/**
 * The look of a tooltip bubble: the plain text tooltip, the icon tooltip or the image tooltip.
 */
enum class TooltipStyle {
    Default,
    Icon,
    Image,
}

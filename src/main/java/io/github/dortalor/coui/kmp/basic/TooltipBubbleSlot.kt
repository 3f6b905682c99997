/*
 * Names three tooltip bubble slot states internal to the module: main, fallback and shrunk.
 */
package io.github.dortalor.coui.kmp.basic

internal enum class TooltipBubbleSlot {
    Main,
    Fallback,
    Shrunk,
}

/*
 * Names the four positions a Snackbar layout can fill.
 */
package io.github.dortalor.coui.kmp.basic

/** Snackbar 可用插槽占据的位置。 */
internal enum class SnackbarSlot {
    Icon,
    Message,
    Action,
    Dismiss,
}

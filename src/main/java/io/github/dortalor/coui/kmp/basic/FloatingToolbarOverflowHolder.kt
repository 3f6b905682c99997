package io.github.dortalor.coui.kmp.basic

/**
 * Keeps a mutable list of hidden toolbar items, empty by default.
 */
internal class FloatingToolbarOverflowHolder {
    var hiddenItems: List<FloatingToolbarItem> = emptyList()
}

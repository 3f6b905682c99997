package io.github.dortalor.coui.kmp.basic

/**
 * A group of selectable dropdown items.
 */
public data class DropdownEntry(
    val items: List<DropdownItem>,
    val enabled: Boolean = true,
    val title: String? = null,
    val horizontal: Boolean = false,
)

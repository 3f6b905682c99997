/*
 * Holds a group's id and items, flagged as removed or inserted.
 */
package io.github.dortalor.coui.kmp.basic

internal class FloatingToolbarGroupSlot(
    val id: Int,
    val items: List<FloatingToolbarItem>,
    val removed: Boolean,
    val inserted: Boolean,
)

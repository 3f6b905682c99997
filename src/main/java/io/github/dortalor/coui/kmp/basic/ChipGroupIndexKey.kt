package io.github.dortalor.coui.kmp.basic

/**
 * ChipGroup 子项按索引区分的 key。
 */
internal data class ChipGroupIndexKey(val index: Int)

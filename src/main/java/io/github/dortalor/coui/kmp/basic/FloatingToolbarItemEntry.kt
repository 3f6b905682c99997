package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable

/** 一个稳定身份对应的 Item：当前项或已从数据中消失、等待退场完成的项。 */
@Immutable
internal class FloatingToolbarItemEntry(
    val key: Any,
    val item: FloatingToolbarItem,
    val removed: Boolean,
)

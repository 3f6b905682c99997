package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable

/**
 * Item 的身份：基础标识 [base] 与同一标识下的序号 [rank]。
 */
@Immutable
internal data class FloatingToolbarItemIdentity(
    val base: Any,
    val rank: Int,
)

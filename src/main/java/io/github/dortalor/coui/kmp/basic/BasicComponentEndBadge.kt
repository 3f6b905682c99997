/*
 * Shared badge holder: changing count triggers no recomposition, but changing shown does.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 未读红点的共享数据载体：保存 count 与可观察的 shown 状态。
internal class BasicComponentEndBadge {
    var count: Int = 0
    var shown by mutableStateOf(false)
}

/*
 * Keeps the width bounds and the animation flag as Compose state, so writes to them trigger
 * recomposition. lastWidth is a plain field, so writes to it do not.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 项宽度变化的上一宽度、最小及最大宽度和动画状态。
 */
@PublishedApi
internal class FloatingNavigationItemWidthChange {
    var lastWidth: Int = 0
    var maxWidth by mutableIntStateOf(0)
    var minWidth by mutableIntStateOf(0)
    var animating: Boolean by mutableStateOf(false)
}

/*
 * Holds the settings of one navigation item as plain fields. Only itemWidth is Compose snapshot
 * state, so only writes to it trigger recomposition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * 单个浮动导航项的状态。
 */
class FloatingNavigationItemHandle {
    var largeIcon: Boolean = false
    var reorderOffset: Float = 0f
    var selected: Boolean = false
    var enabled: Boolean = true
    var onClick: () -> Unit = {}
    var itemWidth by mutableIntStateOf(0)
    var lastCenter: Float = Float.NaN
}

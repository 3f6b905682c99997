/*
 * Holds an enabled and a disabled content color for toolbar items, and contentColor(enabled) picks
 * between them. The internal constructor limits creation to this module.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * [FloatingToolbarItem] 内容颜色规范：启用态使用 [contentColor]，
 * `enabled = false` 的 Item 会走 [disabledContentColor]。
 */
@Immutable
data class FloatingToolbarItemColors internal constructor(
    val contentColor: Color,
    val disabledContentColor: Color,
) {
    internal fun contentColor(enabled: Boolean): Color =
        if (enabled) contentColor else disabledContentColor
}

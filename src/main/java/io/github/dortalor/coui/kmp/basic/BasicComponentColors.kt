package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * 基础组件颜色容器。保存正常色与禁用色，再通过 `enabled` 在两者之间选择。
 */
data class BasicComponentColors(
    val color: Color,
    val disabledColor: Color,
) {
    // Internal: callers select `enabled` and receive a plain Color.
    internal fun color(enabled: Boolean): Color {
        // Any false value selects disabledColor; both colors are kept, so toggling enabled needs
        // no new instance.
        return if (enabled) color else disabledColor
    }
}

package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.graphics.Color

/**
 * 尾部操作的颜色配置。
 *
 * @property color 可用态颜色。
 * @property disabledColor 与 [color] 配对的禁用态颜色。
 */
data class EndActionColors(
    private val color: Color,
    private val disabledColor: Color
) {
    /**
     * 按是否可用选择颜色。
     *
     * @param enabled 是否可用。
     */
    internal fun color(enabled: Boolean): Color =
        if (enabled) color else disabledColor
}

package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.graphics.Color

/**
 * 输入偏好项的文本颜色配置。
 *
 * @property titleColor 启用态标题颜色。
 * @property disabledTitleColor 禁用态标题颜色。
 * @property errorColor 错误状态颜色。
 */
data class InputPreferenceColors(
    val titleColor: Color,
    val disabledTitleColor: Color,
    val errorColor: Color
) {
    /**
     * Picks only by enabled state. errorColor is never returned from here.
     */
    internal fun titleColor(enabled: Boolean): Color =
        if (enabled) titleColor else disabledTitleColor
}

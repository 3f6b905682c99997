package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * 定义 [io.github.dortalor.coui.kmp.basic.SearchBar] 各区域的颜色.
 *
 * @property backgroundColor 背景颜色
 * @property labelColor 标签文本颜色
 * @property disabledLabelColor 已禁用时标签文本颜色
 * @property iconColor 搜索图标颜色
 * @property disabledIconColor 已禁用时搜索图标颜色
 * @property clearIconColor 清空按钮图标颜色
 * @property cancelTextColor 取消按钮文字颜色
 * @property disabledCancelTextColor 已禁用时取消按钮文字颜色
 */
public data class SearchBarColors(
    public val backgroundColor: Color,
    public val labelColor: Color,
    public val disabledLabelColor: Color,
    public val iconColor: Color,
    public val disabledIconColor: Color,
    public val clearIconColor: Color,
    public val cancelTextColor: Color,
    public val disabledCancelTextColor: Color,
)

package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * 链接文本的颜色集合。
 *
 * @property color 默认状态颜色（对应 [androidx.compose.ui.text.SpanStyle.color]）。
 * @property pressedColor 按下状态颜色（对应 [androidx.compose.ui.text.TextLinkStyles.pressedStyle]）。
 * @property disabledColor 禁用状态颜色。
 */
data class LinkTextColors(
    val color: Color,
    val pressedColor: Color,
    val disabledColor: Color,
)

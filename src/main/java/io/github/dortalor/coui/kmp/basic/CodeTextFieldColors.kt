package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * 验证码输入框组件颜色配置类
 *
 * 控制验证码输入框的背景、文本和边框等颜色
 *
 * @see CodeTextFieldDefaults.codeTextFieldColors
 */
@Stable
data class CodeTextFieldColors(
    /** 单元格背景色 */
    val cellBackgroundColor: Color,
    /** 文本颜色 */
    val textColor: Color,
    /** 聚焦描边颜色 */
    val focusedStrokeColor: Color,
    /** "掩码码"点的颜色 */
    val securityCircleColor: Color,
    /** 光标颜色 */
    val cursorColor: Color
)

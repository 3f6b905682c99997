package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * 描述 Snackbar 组件中不同部分的颜色。
 *
 * @see SnackbarDefaults.snackbarColors
 */
public data class SnackbarColors(
    /** Snackbar 容器的背景色。 */
    val containerColor: Color,
    /** Snackbar 内容（通常是主要消息文本）的内容色。 */
    val contentColor: Color,
    /** 自定义主操作按钮文本的颜色。 */
    val actionContentColor: Color,
    /** 自定义关闭操作按钮内容图标的颜色。 */
    val dismissActionContentColor: Color
)

package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * 面包屑条颜色组。
 */
data class BreadcrumbBarColors(
    /** 可点击节点的默认文字色 */
    val color: Color,
    /** 当前节点的文字色 */
    val highlightColor: Color,
    /** 不可用节点的文字色 */
    val disabledColor: Color,
    /** 分隔符颜色 */
    val separatorColor: Color,
    /** 默认背景色 */
    val backgroundColor: Color,
    /** 当前节点背景色 */
    val highlightBackgroundColor: Color,
    /** 不可用节点背景色 */
    val disabledBackgroundColor: Color,
)

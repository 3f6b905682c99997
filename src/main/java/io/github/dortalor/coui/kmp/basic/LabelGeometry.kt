package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp

/**
 * 标签与边框的几何布局
 *
 * 保存组件各区域的垂直位置：内容区顶部、标签折叠顶部、边框顶部。
 */
private class LabelGeometry(
    val contentTop: Dp,
    val collapsedTop: Dp?,
    val borderTop: Dp
)

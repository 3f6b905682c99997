package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

// 颜色打包类
data class EmptyStateColors(
    val titleColor: Color,
    val subtitleColor: Color,
    val actionColor: Color
)

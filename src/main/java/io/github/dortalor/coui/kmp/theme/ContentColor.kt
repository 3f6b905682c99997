package io.github.dortalor.coui.kmp.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * 当前上下文的内容颜色
 * Composable 可通过此 CompositionLocal 获取父级设置的内容颜色
 */
val LocalContentColor = compositionLocalOf { Color.Black }

package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * 字母索引栏颜色定义。
 */
@Immutable
public data class AlphabetIndexBarColors(
    val keyColor: Color,
    val selectedKeyColor: Color,
    val dotColor: Color,
    val bubbleColor: Color,
    val bubbleContentColor: Color,
)

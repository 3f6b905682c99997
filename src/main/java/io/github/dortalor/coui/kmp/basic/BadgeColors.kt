package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * 徽标颜色定义。
 */
@Immutable
public data class BadgeColors internal constructor(
    val containerColor: Color,
    val contentColor: Color,
    val strokeColor: Color,
)

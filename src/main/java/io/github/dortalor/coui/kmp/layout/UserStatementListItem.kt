package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.graphics.painter.Painter

/**
 * 用户声明/隐私要点列表项。
 *
 * @property title 标题。
 * @property summary 副说明（可选）。
 * @property icon 左侧图标（可选）。
 */
public data class UserStatementListItem(
    val title: String,
    val summary: String? = null,
    val icon: Painter? = null,
)

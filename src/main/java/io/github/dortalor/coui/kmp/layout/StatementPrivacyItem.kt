package io.github.dortalor.coui.kmp.layout

/**
 * 隐私要点项。
 *
 * @property title 标题。
 * @property summary 副说明（可选）。
 */
public data class StatementPrivacyItem(
    val title: String,
    val summary: String? = null,
)

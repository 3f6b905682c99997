package io.github.dortalor.coui.kmp.preference

/**
 * 教程卡片页面数据。
 */
public data class CardInstructionPage(
    val illustrations: List<CardInstructionIllustration> = emptyList(),
    val title: String? = null,
    val summary: String? = null,
)

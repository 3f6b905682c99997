package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable

/**
 * 教程卡片插画与标题。
 *
 * @param content 插画内容。
 * @param title 可选标题。
 */
public data class CardInstructionIllustration(
    val content: @Composable () -> Unit,
    val title: String? = null,
)

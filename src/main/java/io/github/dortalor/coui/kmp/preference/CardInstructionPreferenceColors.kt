package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.graphics.Color

/**
 * 教程卡片颜色配置。
 */
public data class CardInstructionPreferenceColors(
    val containerColor: Color,
    val titleColor: Color,
    val summaryColor: Color,
    val dotColor: Color,
    val selectedDotColor: Color,
)

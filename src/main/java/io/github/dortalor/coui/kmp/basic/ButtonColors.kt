package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * The private constructor means no code outside this class can create instances directly.
 */
data class ButtonColors private constructor(
    val color: Color,
    val disabledColor: Color,
    val contentColor: Color,
    val disabledContentColor: Color
)

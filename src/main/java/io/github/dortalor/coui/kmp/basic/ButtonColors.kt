package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * The internal constructor means no code outside this module can create instances directly.
 */
data class ButtonColors internal constructor(
    val color: Color,
    val disabledColor: Color,
    val contentColor: Color,
    val disabledContentColor: Color
)

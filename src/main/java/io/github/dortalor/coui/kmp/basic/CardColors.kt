package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/** Colours of a card: container, content and pressed container colour. */
data class CardColors(
    val color: Color,
    val contentColor: Color,
    val pressedColor: Color,
)

/*
 * Groups the colors for each completion outcome and for the title and subtitle text.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CompleteStateColors(
    val successColor: Color,
    val failedColor: Color,
    val waitingColor: Color,
    val titleColor: Color,
    val subtitleColor: Color,
)

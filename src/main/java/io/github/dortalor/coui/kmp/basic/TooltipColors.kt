package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Colors used by tooltips.
 *
 * @property containerColor Tooltip container color.
 * @property contentColor Primary text and icon color.
 * @property titleColor Title text color.
 * @property actionColor Action color.
 */
@Immutable
data class TooltipColors(
    val containerColor: Color,
    val contentColor: Color,
    val titleColor: Color,
    val actionColor: Color
)

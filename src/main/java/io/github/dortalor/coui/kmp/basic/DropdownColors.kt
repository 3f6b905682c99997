package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Colors of dropdown rows, headers and their state icons.
 */
@Immutable
class DropdownColors(
    val containerColor: Color,
    val contentColor: Color,
    val summaryColor: Color,
    val selectedContainerColor: Color,
    val selectedContentColor: Color,
    val selectedSummaryColor: Color,
    val selectedIndicatorColor: Color,
    val alertContentColor: Color,
    val disabledContentColor: Color,
    val headerColor: Color,
    val submenuIndicatorColor: Color,
)

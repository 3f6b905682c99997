/*
 * Supplies the expand arrow's fixed size and its theme-dependent secondary label color.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object ExpandableGroupDefaults {
    val arrowSize = 24.dp

    @Composable
    fun arrowColor(): Color = COUITheme.colorScheme.labelSecondary
}

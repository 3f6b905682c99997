/*
 * Supplies fixed sizes, inner padding and a remembered color set for a breadcrumb bar. The colors
 * default to entries from the current COUITheme color scheme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object BreadcrumbBarDefaults {
    val itemMaxWidth = 160.dp
    val itemHeight = 32.dp
    val itemHorizontalPadding = 10.dp
    /**
     * Pads 12dp on the left and right and 8dp on the top and bottom.
     */
    val insideMargin = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

    /**
     * Must be called from a composable because the defaults read COUITheme.colorScheme. remember
     * is keyed on all seven colors, so the same BreadcrumbBarColors instance is returned across
     * recompositions until any argument changes.
     */
    @Composable
    fun breadcrumbBarColors(
        color: Color = COUITheme.colorScheme.labelPrimary.copy(alpha = 0.55f),
        highlightColor: Color = COUITheme.colorScheme.primary,
        disabledColor: Color = COUITheme.colorScheme.disabledNeutral,
        separatorColor: Color = COUITheme.colorScheme.labelTertiary,
        backgroundColor: Color = COUITheme.colorScheme.labelPrimary.copy(alpha = 0.1f),
        highlightBackgroundColor: Color = COUITheme.colorScheme.primary.copy(alpha = 0.2f),
        disabledBackgroundColor: Color = COUITheme.colorScheme.disabledSecondaryVariant
    ): BreadcrumbBarColors = remember(
        color,
        highlightColor,
        disabledColor,
        separatorColor,
        backgroundColor,
        highlightBackgroundColor,
        disabledBackgroundColor
    ) {
        // Built only when a key changes, with each parameter passed to the field of the same name.
        BreadcrumbBarColors(
            color = color,
            highlightColor = highlightColor,
            disabledColor = disabledColor,
            separatorColor = separatorColor,
            backgroundColor = backgroundColor,
            highlightBackgroundColor = highlightBackgroundColor,
            disabledBackgroundColor = disabledBackgroundColor
        )
    }
}

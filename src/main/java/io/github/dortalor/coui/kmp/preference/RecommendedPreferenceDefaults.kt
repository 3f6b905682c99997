/*
 * Fixed dimensions of the recommended preference card, plus a composable factory for its colors
 * whose defaults come from the current COUITheme colour scheme.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object RecommendedPreferenceDefaults {
    val cornerRadius: Dp = 16.dp
    val insideMargin: PaddingValues = PaddingValues(horizontal = 16.dp)
    val headerTopPadding: Dp = 12.dp
    val headerBottomSpacing: Dp = 4.dp
    val headerMinHeight: Dp = 20.dp
    val itemVerticalPadding: Dp = 10.dp

    /** Extra space under the last item only. */
    val bottomPadding: Dp = 6.dp

    /**
     * Remembered on all three colors, so recompositions reuse one RecommendedPreferenceColors
     * instance until any argument changes.
     */
    @Composable
    fun recommendedPreferenceColors(
        containerColor: Color = COUITheme.colorScheme.cardBackground,
        titleColor: Color = COUITheme.colorScheme.labelSecondary,
        itemColor: Color = COUITheme.colorScheme.primary,
    ): RecommendedPreferenceColors = remember(containerColor, titleColor, itemColor) {
        RecommendedPreferenceColors(
            containerColor = containerColor,
            titleColor = titleColor,
            itemColor = itemColor
        )
    }
}

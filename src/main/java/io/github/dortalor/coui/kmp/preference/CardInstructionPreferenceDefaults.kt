/*
 * Supplies the fixed radius, padding, spacing and height values for the card instruction
 * preference, and builds its color set. Each color defaults to a COUITheme color-scheme entry, and
 * the result is cached with remember keyed on all five colors, so recomposition returns the same
 * instance until one of them changes.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

public object CardInstructionPreferenceDefaults {
    public val CornerRadius: Dp = 16.dp
    public val InsideMargin: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 24.dp)
    public val IllustrationSpacing: Dp = 24.dp
    public val IllustrationTitleTopMargin: Dp = 24.dp
    public val ContentTopMargin: Dp = 24.dp
    /**
     * Paired with the next value: the content height cap is 102dp when a title is present and 64dp
     * without one.
     */
    public val ContentMaxHeightWithTitle: Dp = 102.dp
    public val ContentMaxHeightWithoutTitle: Dp = 64.dp
    public val ContentFadingEdgeLength: Dp = 40.dp
    public val SummaryTopMarginWithTitle: Dp = 12.dp
    public val SummaryTopMarginWithoutTitle: Dp = 24.dp
    public val IndicatorTopMargin: Dp = 24.dp

    /**
     * Must run in composition because the defaults read COUITheme.colorScheme and the result is
     * held by remember.
     */
    @Composable
    public fun cardInstructionPreferenceColors(
        containerColor: Color = COUITheme.colorScheme.cardBackground,
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        summaryColor: Color = COUITheme.colorScheme.labelSecondary,
        dotColor: Color = COUITheme.colorScheme.labelTertiary,
        selectedDotColor: Color = COUITheme.colorScheme.labelPrimary,
    ): CardInstructionPreferenceColors = remember(containerColor, titleColor, summaryColor, dotColor, selectedDotColor) {
        CardInstructionPreferenceColors(containerColor, titleColor, summaryColor, dotColor, selectedDotColor)
    }
}

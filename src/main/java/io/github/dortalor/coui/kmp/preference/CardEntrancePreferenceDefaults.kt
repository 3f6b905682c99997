package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Default values for [CardEntrancePreference].
 *
 * To customize, use [cardEntrancePreferenceColors] for colors.
 *
 * Example:
 * ```
 * // Use default colors from theme
 * cardEntrancePreferenceColors()
 *
 * // Customize specific colors
 * cardEntrancePreferenceColors(
 *     titleColor = Color.Blue
 * )
 * ```
 */
object CardEntrancePreferenceDefaults {
    /** Corner radius for Small type. */
    val SmallCornerRadius = 12.dp

    /** Corner radius for Large type. */
    val LargeCornerRadius = 16.dp

    /** Inside margin for Small type. */
    val SmallInsideMargin = PaddingValues(16.dp)

    /** Inside margin for Large type. */
    val LargeInsideMargin = PaddingValues(start = 16.dp, top = 20.dp, end = 12.dp, bottom = 20.dp)

    /** Top margin for the title for Small type. */
    val SmallTitleTopMargin = 12.dp

    /** Margin above summary for Small type. */
    val SmallSummaryTopMargin = 4.dp

    /**
     * Spacing for the icon for Large type.
     */
    val LargeIconSpacing = 16.dp
    
    /** Margin above summary for Large type. */
    val LargeSummaryTopMargin = 3.dp

    /**
     * Spacing between columns.
     */
    val ColumnSpacing = 8.dp

    /**
     * Spacing between rows of Small items.
     */
    val SmallRowSpacing = 8.dp

    /**
     * Spacing between rows of Large items.
     */
    val LargeRowSpacing = 16.dp

    /**
     * Creates a [CardEntrancePreferenceColors] with theme-aware defaults.
     */
    @Composable
    fun cardEntrancePreferenceColors(
        containerColor: Color = COUITheme.colorScheme.cardBackground,
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        summaryColor: Color = COUITheme.colorScheme.labelSecondary,
        statusOnSummaryColor: Color = COUITheme.colorScheme.primary,
        disabledColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): CardEntrancePreferenceColors = remember(
        containerColor,
        titleColor,
        summaryColor,
        statusOnSummaryColor,
        disabledColor,
    ) {
        // Rebuilt only when one of the five remember keys changes. Because the defaults come from
        // COUITheme.colorScheme, a theme switch produces new keys and a fresh instance. When
        // colors are resolved, disabledColor wins over everything: enabled = false with statusOn =
        // true still gives disabledColor for the summary. statusOnSummaryColor applies only when
        // enabled and statusOn are both true, and it never affects the title.
        CardEntrancePreferenceColors(
            containerColor = containerColor,
            titleColor = titleColor,
            summaryColor = summaryColor,
            statusOnSummaryColor = statusOnSummaryColor,
            disabledColor = disabledColor,
        )
    }
}

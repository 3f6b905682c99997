package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Default values for [CardButtonPreference].
 *
 * To customize, use [cardButtonPreferenceColors] for colors.
 *
 * Example:
 * ```
 * // Use default colors from theme
 * cardButtonPreferenceColors()
 *
 * // Customize specific colors
 * cardButtonPreferenceColors(
 *     containerColor = Color(0xFFF5F5F5),
 *     titleColor = Color.Blue
 * )
 * ```
 */
object CardButtonPreferenceDefaults {
    /** Default corner radius for the card. */
    val CornerRadius = 16.dp

    /** Default inside margin for the content. */
    val InsideMargin = PaddingValues(horizontal = 8.dp, vertical = 12.dp)

    /** Top margin for the title text. */
    val TitleTopMargin = 4.dp

    /** Default font size for the title. */
    val TitleFontSize = 12.sp

    /** Default font size for the small title. */
    val SmallTitleFontSize = 10.sp

    /** Default spacing between columns. */
    val ColumnSpacing = 8.dp

    /** Default spacing between rows. */
    val RowSpacing = 16.dp

    /** Default number of columns. */
    val Columns = 4

    /**
     * Creates a [CardButtonPreferenceColors] with theme-aware defaults.
     */
    @Composable
    fun cardButtonPreferenceColors(
        containerColor: Color = COUITheme.colorScheme.cardBackground,
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTitleColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): CardButtonPreferenceColors = remember(containerColor, titleColor, disabledTitleColor) {
        // Rebuilt only when one of the three remember keys changes, so recompositions with the
        // same colors reuse one instance. The defaults are read from COUITheme.colorScheme at the
        // call site, so a theme switch changes the keys and yields a new object rather than
        // keeping stale colors.
        CardButtonPreferenceColors(
            containerColor = containerColor,
            titleColor = titleColor,
            disabledTitleColor = disabledTitleColor,
        )
    }
}

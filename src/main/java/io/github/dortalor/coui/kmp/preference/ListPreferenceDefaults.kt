/*
 * Public layout constants for the list preference panel, its items, the check icon and the button
 * bar, plus a composable that builds a ListPreferenceColors in which every color defaults to a
 * role in the current COUITheme scheme. The colors object is remembered per call site, so callers
 * get a stable instance across recompositions.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object ListPreferenceDefaults {
    /**
     * The width is 24.dp and the height is zero, so any margin taken from the height adds no
     * space.
     */
    val panelInsideMargin: DpSize = DpSize(24.dp, 0.dp)
    val panelItemMinHeight: Dp = 48.dp
    val panelItemVerticalPadding: Dp = 10.dp
    val panelItemIndicatorSpacing: Dp = 16.dp
    val panelItemSummarySpacing: Dp = 2.dp
    val CheckIconSize: Dp = 24.dp
    val ButtonBarTopPadding: Dp = 6.dp
    val ButtonBarBottomPadding: Dp = 12.dp

    @Composable
    fun listPreferenceColors(
        itemTextColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledItemTextColor: Color = COUITheme.colorScheme.disabledNeutral,
        itemSummaryColor: Color = COUITheme.colorScheme.labelSecondary,
        disabledItemSummaryColor: Color = COUITheme.colorScheme.disabledNeutral,
        selectedIndicatorColor: Color = COUITheme.colorScheme.primary,
        disabledSelectedIndicatorColor: Color = COUITheme.colorScheme.disable,
    ): ListPreferenceColors {
        // All six colors are keys, so a change to any one of them rebuilds the object, for example
        // a new selectedIndicatorColor, while equal values reuse the remembered one.
        return remember(
            itemTextColor,
            disabledItemTextColor,
            itemSummaryColor,
            disabledItemSummaryColor,
            selectedIndicatorColor,
            disabledSelectedIndicatorColor,
        ) {
            ListPreferenceColors(
                itemTextColor = itemTextColor,
                disabledItemTextColor = disabledItemTextColor,
                itemSummaryColor = itemSummaryColor,
                disabledItemSummaryColor = disabledItemSummaryColor,
                selectedIndicatorColor = selectedIndicatorColor,
                disabledSelectedIndicatorColor = disabledSelectedIndicatorColor,
            )
        }
    }
}

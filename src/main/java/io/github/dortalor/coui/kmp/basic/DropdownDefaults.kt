/*
 * Holds fixed sizes, spacings, line limits and color presets for dropdown components. Most values
 * are plain constants. The divider color and the two color factories read COUITheme.colorScheme,
 * so they can only be called from a composable context. Both factories pass every argument by name
 * to rememberDropdownColors, and their defaults differ only in the four selected-state colors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Default values used by dropdown.
 */
public object DropdownDefaults {
    public val minHeight: Dp = 50.dp
    public val minWidth: Dp = 200.dp
    public val popupItemMinHeight: Dp = 40.dp
    public val checkIconSize: Dp = 24.dp
    /**
     * The arrow is narrower than the chevron (14dp against 24dp wide) while both are 24dp tall, so
     * swapping one for the other changes horizontal layout only.
     */
    public val arrowSize: DpSize = DpSize(width = 14.dp, height = 24.dp)
    public val chevronSize: DpSize = DpSize(width = 24.dp, height = 24.dp)
    public val iconMinSize: Dp = 20.dp
    public val maxItemTextWidth: Dp = 248.dp

    /**
     * The dialog padding (28dp) is kept separate from the inside padding (20dp), so changing one
     * leaves the other untouched.
     */
    public val insideHorizontalPadding: Dp = 20.dp
    public val dialogHorizontalPadding: Dp = 28.dp
    public val middleVerticalPadding: Dp = 8.dp
    public val popupHeaderTopPadding: Dp = 4.dp
    /**
     * The divider band thickness (12dp) and its line thickness (0.5dp) are independent values;
     * thinning the line does not shrink the band.
     */
    public val popupGroupDividerThickness: Dp = 12.dp
    public val popupGroupDividerLineThickness: Dp = 0.5.dp
    public val popupGroupDividerMargin: Dp = 20.dp

    /**
     * A 24dp horizontalIconSize inside this 40dp cell leaves (40 - 24) / 2 = 8dp on each side, so
     * resizing either value shifts that margin.
     */
    public val horizontalIconCellSize: Dp = 40.dp
    public val horizontalIconSize: Dp = 24.dp
    public val horizontalIconEdgeMargin: Dp = 12.dp
    public val horizontalIconSpacing: Dp = 8.dp
    public val horizontalTextEdgeMargin: Dp = 8.dp
    public val horizontalTextSpacing: Dp = 4.dp
    public val horizontalMinSpacing: Dp = 4.dp
    public val horizontalTextMinWidth: Dp = 52.dp
    public val horizontalTextMinHeight: Dp = 40.dp
    public val horizontalTextPadding: Dp = 6.dp
    public val horizontalIconTitleGap: Dp = 4.dp
    /**
     * The icon and text mask radii are separate constants (17dp and 23dp) and do not scale with
     * the cell or text sizes above.
     */
    public val horizontalIconMaskRadius: Dp = 17.dp
    public val horizontalTextMaskRadius: Dp = 23.dp

    public val iconEndPadding: Dp = 12.dp
    public val checkIconStartPadding: Dp = 8.dp
    public val hintMaxWidth: Dp = 40.dp
    public val hintEndPadding: Dp = 4.dp

    /**
     * These are line counts, not Dp. The title allows 3 lines alone but 2 when
     * titleWithSummaryMaxLines applies, leaving room for the summary's 2.
     */
    public val titleMaxLines: Int = 3
    public val titleWithSummaryMaxLines: Int = 2
    public val summaryMaxLines: Int = 2
    /**
     * The header line limit is its own value, even though it currently equals summaryMaxLines.
     */
    public val headerMaxLines: Int = 2

    /**
     * A custom getter with no backing field runs on every read, so the color follows the current
     * theme instead of being fixed when the object is created.
     */
    public val popupGroupDividerColor: Color
        @Composable
        get() = COUITheme.colorScheme.divider

    /**
     * Here the selected content, summary and container defaults repeat the unselected ones
     * exactly, so selection gets no distinct color unless the caller passes one.
     */
    @Composable
    public fun dropdownColors(
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        summaryColor: Color = COUITheme.colorScheme.labelSecondary,
        containerColor: Color = Color.Transparent,
        selectedContentColor: Color = COUITheme.colorScheme.labelPrimary,
        selectedSummaryColor: Color = COUITheme.colorScheme.labelSecondary,
        selectedContainerColor: Color = Color.Transparent,
        selectedIndicatorColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledNeutral,
        alertContentColor: Color = COUITheme.colorScheme.error,
        headerColor: Color = COUITheme.colorScheme.labelSecondary,
        submenuIndicatorColor: Color = COUITheme.colorScheme.labelTertiary,
    ): DropdownColors = rememberDropdownColors(
        contentColor = contentColor,
        summaryColor = summaryColor,
        containerColor = containerColor,
        selectedContentColor = selectedContentColor,
        selectedSummaryColor = selectedSummaryColor,
        selectedContainerColor = selectedContainerColor,
        selectedIndicatorColor = selectedIndicatorColor,
        disabledContentColor = disabledContentColor,
        alertContentColor = alertContentColor,
        headerColor = headerColor,
        submenuIndicatorColor = submenuIndicatorColor,
    )

    /**
     * Only the four selected-state defaults differ from dropdownColors (primaryText, secondary,
     * primary); the other seven match. A new parameter has to be added to both factories and
     * forwarded to rememberDropdownColors.
     */
    @Composable
    public fun dialogDropdownColors(
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        summaryColor: Color = COUITheme.colorScheme.labelSecondary,
        containerColor: Color = Color.Transparent,
        selectedContentColor: Color = COUITheme.colorScheme.primaryText,
        selectedSummaryColor: Color = COUITheme.colorScheme.primaryText,
        selectedContainerColor: Color = COUITheme.colorScheme.secondary,
        selectedIndicatorColor: Color = COUITheme.colorScheme.primary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledNeutral,
        alertContentColor: Color = COUITheme.colorScheme.error,
        headerColor: Color = COUITheme.colorScheme.labelSecondary,
        submenuIndicatorColor: Color = COUITheme.colorScheme.labelTertiary,
    ): DropdownColors = rememberDropdownColors(
        contentColor = contentColor,
        summaryColor = summaryColor,
        containerColor = containerColor,
        selectedContentColor = selectedContentColor,
        selectedSummaryColor = selectedSummaryColor,
        selectedContainerColor = selectedContainerColor,
        selectedIndicatorColor = selectedIndicatorColor,
        disabledContentColor = disabledContentColor,
        alertContentColor = alertContentColor,
        headerColor = headerColor,
        submenuIndicatorColor = submenuIndicatorColor,
    )
}
